/*
 * Inserts error code 90312 into agv_error_code with its Chinese and English names. The same
 * statement is both returned by ddl and executed in run. INSERT IGNORE turns a duplicate-key
 * conflict into a skipped row instead of an error, so repeat runs are harmless.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 增加错误码 90312：AGV位姿非法，无法调度
 */
object V260520a_AddData_AgvErrorCode : IPatchRunner {

    val sqlInsert90312 = """
INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
	 (90312,0,0,'AGV位姿非法，无法调度','00','RCS',1,'AGV pose invalid, cannot dispatch')
        """.trim()

    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(sqlInsert90312)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any) = log("run", msg)

        try {
            // Any exception is logged as a warning and swallowed, so this patch never aborts the
            // caller.
            jdbc.execute(sqlInsert90312)
        } catch (ex: Throwable) {
            _log("WARNING ${ex.message}")
        }
    }
}
