/*
 * Registers error code 90315 in agv_error_code, with ddl() returning the insert and run()
 * executing it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 新增 90315 双深回填移库通知失败
 */
object V261109a_AddData_AgvErrorCode_90315 : IPatchRunner {
	/**
	 * INSERT IGNORE lets a rerun pass silently when the row would duplicate an existing key.
	 */
	val sqlInsert90315 = """
INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
	 (90315,0,0,'双深回填移库通知失败','00','RCS',1,'Dual-depth backfill relocate notify failed')
""".trim()

	/**
	 * Writes to the root Influx table with -1 as the numeric argument and the object's simple
	 * class name as the source.
	 */
	private fun log(method: String, msg: Any = "called") {
		InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
	}

	override fun ddl(): List<String> = listOf(sqlInsert90315)

	override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
		fun _log(msg: Any) = log("run", msg)
		runCatching { jdbc.execute(sqlInsert90315)!! }
			.onFailure { _log("WARNING ${it.message}") }
	}
}
