/*
 * Re-creates the single sop_steps row for the rule44 page: it deletes any row with that
 * page_config, then inserts one with equal created_at and updated_at values. ddl() and run() give
 * the same delete-then-insert order, and run() logs a failing statement as a warning before going
 * on.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250429a_AddData_sop : IPatchRunner {
    /**
     * Because the insert uses INSERT IGNORE, it still completes if this delete failed and a
     * clashing row remains, but that existing row is then left unchanged.
     */
    val sqlDeleteData = """
        delete from sop_steps where page_config ="/admin/api/sop-group/to-getrule44.html" ;
    """.trimIndent()

    // Only the outer whitespace is trimmed; the row keeps its leading tab and space.
    val sqlInsertData = """INSERT IGNORE INTO sop_steps (step_name,operation_type,page_config,status,created_at,updated_at) VALUES
	 ('rule44-候车区','PAGE_CALL','/admin/api/sop-group/to-getrule44.html',1,'2025-04-10 21:37:47','2025-04-10 21:37:47');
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
