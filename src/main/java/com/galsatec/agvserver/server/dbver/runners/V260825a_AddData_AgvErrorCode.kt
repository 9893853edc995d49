/*
 * Adds one row to agv_error_code that carries both a Chinese and an English error name. Run
 * executes it and logs any failure instead of throwing it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260825a_AddData_AgvErrorCode :IPatchRunner{
    /**
     * trim strips the whitespace around the literal. INSERT IGNORE lets MySQL skip a row whose key
     * already exists instead of raising an error.
     */
    private val SQL_ERROR = """INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
	 (53145,53,3,'电池协议不支持 protocolCharging 模式','45','AGV',1,'Battery protocol does not support protocolCharging mode')""".trim()

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(SQL_ERROR)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = log("run", msg)
        // Looping over ddl() keeps the executed statements identical to the listed ones.
        for (sql in ddl()) {
            runCatching { jdbc.execute(sql) }
                .onFailure { runLog("WARNING ${it.message}") }
        }
    }
}
