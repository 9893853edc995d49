/*
 * Patch runner that adds error code 60817 to agv_error_code with one INSERT IGNORE. Nothing is
 * deleted first, so if the insert is ignored because of a key conflict, an existing row keeps its
 * old values.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Seed agv_error_code 60817 — 前部相机结果，识别到料箱ID码，疑似储位已存在箱子
 *   作用: 以 INSERT IGNORE 补入该错误码记录(已存在则跳过).
 */
object V260721c_AddData_AgvErrorCode : IPatchRunner {

    /**
     * Logs to the Influx root table with this object's simple class name as source; msg defaults
     * to "called".
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)
    }

    // ---- agv_error_code: 60817 前部相机结果，识别到料箱ID码，疑似储位已存在箱子 ----
    private val SQL_ERROR = """INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
	 (60817,60,0,'前部相机结果,识别到料箱ID码，疑似储位已存在箱子','17','AGV',1,'Front camera result, tote ID code detected, suspected box already exists in slot')""".trim()

    /**
     * Returns a single statement; trim() on SQL_ERROR strips the surrounding whitespace left by
     * the raw string.
     */
    override fun ddl(): List<String> = listOf(
        SQL_ERROR
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)

        // A failure is logged as a WARNING and not rethrown.
        ddl().forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { _log("WARNING ${it.message}") }
        }
    }
}
