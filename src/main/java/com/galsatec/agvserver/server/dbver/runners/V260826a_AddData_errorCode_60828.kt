/*
 * Registers error code 60828 in agv_error_code as a patch runner: ddl returns the single insert,
 * and run executes each ddl statement through JdbcTemplate, logging a failure as a warning instead
 * of throwing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 天平称重时 Modbus 断开连接，导致外部取货任务失败的错误码
 */
object V260826a_AddData_errorCode_60828 : IPatchRunner {

    private fun info(method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    /**
     * INSERT IGNORE makes MySQL skip the row with a warning when it collides with an existing
     * unique key, so rerunning the patch does not fail on a duplicate.
     */
    private val SQL_ERROR = """
        INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
        	 (60828,0,0,'天平称称重时Modbus断开连接，进行外部取货任务失败','00','AGV',1,'Modbus disconnected during scale weighing, external pickup task failed')
    """.trimIndent()

    override fun ddl(): List<String> = listOf(SQL_ERROR)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        ddl().forEach { sql ->
            runCatching {
                jdbc.execute(sql)
            }.onFailure {
                // Errors are swallowed after logging, so run returns normally even when the insert
                // fails.
                info("run", "WARNING ${it.message}")
            }
        }
    }
}
