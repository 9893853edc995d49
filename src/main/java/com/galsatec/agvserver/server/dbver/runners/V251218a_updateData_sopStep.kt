/*
 * Patch runner that refreshes the sop_steps rows for the PLC and modbus conveyor pages. It deletes
 * them by page_config and then inserts them again. run() executes the same two statements that
 * ddl() lists, in the same order.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V251218a_updateData_sopStep : IPatchRunner {
    /**
     * Runs before the insert so that, if it succeeds, rerunning the patch leaves one row per page
     * rather than duplicates.
     */
    val sqlDelData = "DELETE FROM sop_steps WHERE page_config in ('/admin/api/sop-group/to-plc.html','/admin/api/sop-group/to-regina.html');"

    val sqlUpdateData = """
INSERT INTO sop_steps (step_name,operation_type,page_config,status,created_at,updated_at,step_type) VALUES
	 ('配置输送线-西门子S7','PAGE_CALL','/admin/api/sop-group/to-plc.html',1,'2025-04-10 21:37:47','2025-12-10 15:44:45','common'),
	 ('配置输送线-modbus','PAGE_CALL','/admin/api/sop-group/to-regina.html',1,'2025-05-29 08:52:58','2025-12-10 15:44:45','common');


""".trimIndent()

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(
            sqlDelData ,
            sqlUpdateData
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)
        arrayOf(sqlDelData, sqlUpdateData).forEach {
            // Each statement has its own runCatching, so a failed delete is only logged as a
            // warning and the insert still runs.
            runCatching {
                jdbc.execute(it)
            }.onFailure { e -> _log("WARNING ${e.message}") }
        }
    }
}
