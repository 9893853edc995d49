/*
 * Patch runner that replaces the sop_steps row for the general rule page: it deletes every row
 * with that page_config and then inserts one new row. ddl() and run use the same two statements in
 * the same order. run logs each failure and goes on to the next statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Replaces the general rule step in sop_steps.
 */
object V250929b_AddData_sop : IPatchRunner {
    /**
     * The delete comes first so that running the patch again leaves one row for the page instead
     * of adding another, when both statements succeed.
     */
    val sqlDeleteData="""
        delete from sop_steps where page_config ="/admin/api/sop-group/to-getrule-general.html";
    """.trimIndent()
    /**
     * step_id 0 and both timestamps are written as literals, so created_at and updated_at do not
     * show when the patch ran.
     */
    val sqlInsertData="""
        INSERT INTO sop_steps (step_id, step_name, operation_type, page_config, status, created_at, updated_at, step_type) 
        VALUES(0, 'rule通用', 'PAGE_CALL', '/admin/api/sop-group/to-getrule-general.html', 1, '2025-04-10 21:37:47', '2025-08-07 09:18:18', 'common');
""".trim()

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(
            table = InfluxTable.root,
            robotid = -1L,
            classtag = this::class.java.simpleName,
            methodtag = method,
            msg = msg
        )
    }
    override fun ddl(): List<String> = listOf(
        sqlDeleteData,
        sqlInsertData
    )
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for(sql in arrayOf(sqlDeleteData,sqlInsertData)) {
            runCatching { jdbc.execute(sql) }.onFailure { e ->
                runLog("WARNING ${e.message}")
            }
        }
    }
    private fun runLog(msg: Any?) {
        log("run", msg)
    }
}
