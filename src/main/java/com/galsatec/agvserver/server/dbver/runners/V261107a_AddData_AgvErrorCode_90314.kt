/*
 * Registers error code 90314 in agv_error_code: ddl() hands the single insert statement to its
 * caller, and run() executes the same statement through JdbcTemplate.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 新增 90314 双深外格查询数据异常
 */
object V261107a_AddData_AgvErrorCode_90314 : IPatchRunner {
	/**
	 * INSERT IGNORE skips the row when it would duplicate an existing key, so running the patch
	 * twice leaves one entry.
	 */
	val sqlInsert90314 = """
INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
	 (90314,0,0,'双深外格查询数据异常，无法取放','00','RCS',1,'Dual-depth outer-slot query data invalid, cannot take/put')
""".trim()

	private fun log(method: String, msg: Any = "called") {
		InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
	}

	override fun ddl(): List<String> = listOf(sqlInsert90314)
	override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
		fun _log(msg: Any) = log("run", msg)
		// An exception from execute is logged as a warning and not rethrown, so the patch run
		// carries on.
		runCatching {
			jdbc.execute(sqlInsert90314)!!
		}.onFailure {
			_log("WARNING ${it.message}")
		}
	}
}
