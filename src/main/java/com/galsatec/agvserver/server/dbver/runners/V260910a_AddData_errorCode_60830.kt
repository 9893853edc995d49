/*
 * Inserts one agv_error_code row for code 60830, with Chinese and English names, and can be rerun.
 * INSERT IGNORE leaves an existing row with a clashing key untouched. run executes each statement
 * that ddl returns, so the listed SQL and the executed SQL match.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 新增数据：新增 ErrorCode(60830)，item_code 为 '00'。
 * 此补丁仅向 agv_error_code 插入数据（错误码 + 中英文描述 + item_code='00'），
 * 使用 INSERT IGNORE 确保幂等。
 */
object V260910a_AddData_errorCode_60830 : IPatchRunner {

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    /**
     * trimIndent and trim strip the margin and the outer whitespace; the tab before the value
     * tuple stays, and SQL ignores it.
     */
    private val SQL_ERROR = """
        INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
        	 (60830,0,0,'举升泵未连接成功，拒绝复位','00','AGV',1,'Lift pump not connected successfully, reset rejected')
    """.trimIndent().trim()

    override fun ddl(): List<String> = listOf(SQL_ERROR)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for (sql in ddl()) {
            // A failing statement is only logged as a warning, so run returns normally even when
            // the insert errors.
            runCatching { jdbc.execute(sql) }.onFailure { e ->
                runLog("WARNING ${e.message}")
            }
        }
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
