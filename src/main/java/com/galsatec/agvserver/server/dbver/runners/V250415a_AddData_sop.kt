/*
 * Replaces the sop_steps row whose page_config is the to-get-closepoint page. It first deletes any
 * such rows and then inserts one row with fixed timestamps. Deleting first means a repeated run
 * ends with a single copy rather than duplicates. A failure is logged as a warning and the next
 * statement still runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

// 添加数据 sop
object V250415a_AddData_sop: IPatchRunner {
    private fun log(method:String, msg: Any?="called") = InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)

    /**
     * Removes every row with this page_config, whether there are none, one or several.
     */
    val sqlDeleteData = """
delete from sop_steps where page_config ="/admin/api/sop-group/to-get-closepoint.html";
""".trimIndent()

    /**
     * Both timestamps are given explicitly and override the column defaults; step_id takes the
     * next auto-increment value.
     */
    val sqlInsertData = """INSERT INTO sop_steps (step_name,operation_type,page_config,status,created_at,updated_at) VALUES
	 ('测叉重叠点','PAGE_CALL','/admin/api/sop-group/to-get-closepoint.html',1,'2025-04-10 21:37:47','2025-04-10 21:37:47');
""".trim()

    override
    fun ddl(): List<String> {
        return listOf( sqlDeleteData, sqlInsertData )
    }

    override
    fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The delete must run before the insert, or it would remove the row just inserted.
        with( arrayOf( sqlDeleteData, sqlInsertData ) ) {
            this.forEach {
                try {
                    jdbc.execute( it )
                } catch(e: Throwable) {
                    runLog("WARNING ${e.message}")
                }
            }
        }
    }

    private fun runLog(msg: Any?) { log("run", msg) }
}
