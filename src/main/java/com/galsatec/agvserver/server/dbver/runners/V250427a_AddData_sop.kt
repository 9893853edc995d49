/*
 * Replaces the two sop_steps rows whose page_config points at the rule90 and rule30 pages: it
 * deletes them by page_config and then inserts them again with fixed timestamps. ddl() and run()
 * share the same delete-then-insert order, and run() logs a failed statement as a warning and
 * moves on.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250427a_AddData_sop : IPatchRunner {
    /**
     * Deleting first keeps a rerun from adding the rows again, since the plain INSERT below has no
     * IGNORE. If the delete fails, whether the insert then duplicates the rows or errors depends
     * on the table's keys.
     */
    val sqlDeleteData = """
        delete from sop_steps where page_config ="/admin/api/sop-group/to-getrule90.html" or page_config ="/admin/api/sop-group/to-getrule30.html" ;
    """.trimIndent()

    // Only the outer whitespace is trimmed; each row keeps its leading tab and space.
    val sqlInsertData = """INSERT INTO sop_steps (step_name,operation_type,page_config,status,created_at,updated_at) VALUES
	 ('rule90-预锁出库','PAGE_CALL','/admin/api/sop-group/to-getrule90.html',1,'2025-04-10 21:37:47','2025-04-25 15:02:26'),
	 ('rule30-防止扎堆','PAGE_CALL','/admin/api/sop-group/to-getrule30.html',1,'2025-04-10 21:37:47','2025-04-25 15:02:26');
""".trim()

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(
            sqlDeleteData,
            sqlInsertData,
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        listOf(
            sqlDeleteData,
            sqlInsertData,
        ).forEach {
            kotlin.runCatching { jdbc.execute(it) }.onFailure {
                runLog("WARNING ${it.message}")
            }
        }
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
