/*
 * Registers one SOP step for the autogate page: any sop_steps row with that page_config is
 * deleted, then a fresh row is inserted. run executes the two statements in that order and logs
 * failures instead of throwing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260717a_insertData_sopStep_autogate : IPatchRunner {

    val sqlDelData =
        "DELETE FROM sop_steps WHERE page_config in ('/admin/api/sop-group/to-autogate.html');"
    /**
     * Inserts a single PAGE_CALL row with status 1 and step_type 'common'.
     */
    val sqlInsertData =
        "INSERT INTO sop_steps (step_name,operation_type,page_config,status,created_at,updated_at,step_type) VALUES \n\t ('自动门-Modbus','PAGE_CALL','/admin/api/sop-group/to-autogate.html',1,'2026-07-17 10:00:00','2026-07-17 10:00:00','common');\n"

    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(
            InfluxTable.root, -1,
            javaClass.simpleName, method, msg
        )

    override fun ddl() = listOf(sqlDelData, sqlInsertData)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)
        // Rebuilds the same list as ddl() rather than calling it, so a change to one list must be
        // repeated in the other.
        listOf(sqlDelData, sqlInsertData).forEach { sql ->
            runCatching { jdbc.execute(sql) }.onFailure { e ->
                _log("WARNING ${e.message}")
            }
        }
    }
}
