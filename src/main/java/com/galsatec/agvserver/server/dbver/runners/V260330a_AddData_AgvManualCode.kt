/*
 * Adds a soft-stop command template to agv_manual_code with INSERT IGNORE. With MySQL, a row that
 * conflicts with a unique key is skipped rather than raising an error, and any other failure is
 * caught and logged as a warning.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * The sample_code holds two curve segments separated by a semicolon, each listing P0, C0, C1 and
 * P1. The second segment starts at (1.0,0.0), the point where the first one ends.
 */
object V260330a_AddData_AgvManualCode : IPatchRunner {

    // agv_manual_code：新增“软急停” soft-stop（插入模板）
    const val sqlAddData =
        "INSERT IGNORE INTO agv_manual_code (cmd_code,cmd_name,sample_code,remark,order_no) VALUES\n" +
        "\t ('soft-stop','软急停','soft-stop x=0.0 y=0.0 curve=P0(0.0,0.0),C0(0.3,0.0),C1(0.6,0.0),P1(1.0,0.0);P0(1.0,0.0),C0(1.3,0.0),C1(1.6,0.0),P1(2.0,0.0)','soft-stop x=<停止点X> y=<停止点Y> curve=<曲线列表>',23)\n"

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(
        sqlAddData
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = log("run", msg)

        listOf(
            sqlAddData
        ).forEach { sql ->
            try {
                jdbc.execute(sql)
            } catch (e: Throwable) {
                runLog("WARNING ${e.message}")
            }
        }
    }
}
