/*
 * Adds one reset-position row to agv_manual_code, with a command name, a sample invocation and an
 * argument template. Run executes that insert and logs any failure instead of throwing it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260817a_AddData_AgvManualCode : IPatchRunner {

    /**
     * With INSERT IGNORE, MySQL skips a row that collides with an existing unique key instead of
     * failing, so running this patch again raises no duplicate-key error.
     */
    const val sqlAddData = """INSERT IGNORE INTO agv_manual_code (cmd_code,cmd_name,sample_code,remark,order_no) VALUES
	 ('reset-position','重定位','reset-position x=1.2 y=3.4 a=90.0 map=SLAM_DD_1','reset-position x=<坐标X,米> y=<坐标Y,米> a=<朝向角,度> map=<地图名,可选>',24)
"""

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(sqlAddData)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = log("run", msg)
        for (sql in arrayOf(sqlAddData)) {
            runCatching { jdbc.execute(sql) }
                .onFailure { runLog("WARNING ${it.message}") }
        }
    }
}
