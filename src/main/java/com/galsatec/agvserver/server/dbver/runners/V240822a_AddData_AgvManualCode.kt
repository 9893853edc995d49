/*
 * Inserts one command row, cancel-moving, into agv_manual_code. ddl returns the statement, and run
 * executes it, logging any exception message instead of throwing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240822a_AddData_AgvManualCode : IPatchRunner {
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    /**
     * INSERT IGNORE makes MySQL skip a row that would break a unique key, so repeating the insert
     * does not fail.
     */
    const val sqlAddData = """INSERT IGNORE INTO agv_manual_code (cmd_code,cmd_name,sample_code,remark,order_no) VALUES
	 ('cancel-moving','取消直行','cancel-moving','cancel-moving (无任何参数)',22)
"""

    override fun ddl() = listOf(
        sqlAddData,
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Each statement runs on its own, so one failure is logged and the loop goes on.
        arrayOf(sqlAddData).forEach {
            runCatching {
                jdbc.execute(it)
            }.getOrElse {
                runlog("WARNING ${it.message}")
            }
        }
    }

    private fun IPatchRunner.runlog(msg: Any?) = log("run", msg)
}
