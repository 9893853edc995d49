/*
 * A single error-reset row is added to agv_manual_code with order_no 11. The row is inserted on
 * every run, and the statement is logged first.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V231024a_AddData_AgvManualCode_ErrorReset : IPatchRunner {
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root,-1, this::class.java.simpleName, method, msg)
    }
    /**
     * With INSERT IGNORE, a row that collides with a unique key already in the table is skipped
     * instead of raising an error.
     */
    const val SQL_addata = "INSERT IGNORE INTO agv_manual_code (cmd_code,cmd_name,sample_code,remark,order_no) VALUES\n" +
            "\t ('error-reset','错误复位','error-reset 0','error-reset <选项，保留0>',11)"
    
    
    override fun ddl(): List<String> {
        return listOf(SQL_addata)
    }

    /**
     * Unlike the table-creating runners, this does no table check and always issues the insert.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = info("run", msg)
        runLog(SQL_addata)
        jdbc.update(SQL_addata)
    }
}
