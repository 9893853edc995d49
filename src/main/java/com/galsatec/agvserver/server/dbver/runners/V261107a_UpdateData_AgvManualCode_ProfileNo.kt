/*
 * Replaces the take-box and release-box command templates: ddl() lists a delete of matching user
 * shortcuts followed by two updates of agv_manual_code, and run() submits that list as one JDBC
 * batch in the same order.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * update agv_manual_code：更新 take-box / release-box 指令样例与备注（box + check + scan + return + profile）
 * delete user_manual_code：删除 cmd_code 为 take-box / release-box 开头的用户快捷指令数据
 */
object V261107a_UpdateData_AgvManualCode_ProfileNo : IPatchRunner {
	/**
	 * Prefix match, so any cmd_code starting with take-box or release-box is removed, not only the
	 * two exact codes.
	 */
	const val sqlDelUserCode = "delete from user_manual_code where cmd_code like 'take-box%' or cmd_code like 'release-box%'"
	/**
	 * Matches only the row whose cmd_code is exactly take-box; a missing row updates zero rows
	 * without error, and reruns rewrite the same text.
	 */
	const val sqlUpdateTakeBox = "update agv_manual_code set sample_code='take-box shelve=1.0 2.0 3.0 180 box=BOX001 check=0 scan=1 return=0 profile=0', remark='take-box shelve=x y z 朝向 box=编码 check=是否校验 scan=是否扫码 return=是否返回地码 profile=参数集编号,0-默认' where cmd_code='take-box'"
	const val sqlUpdateReleaseBox = "update agv_manual_code set sample_code='release-box shelve=1.0 2.0 3.0 180 box=BOX001 check=0 scan=1 down=0 return=0 profile=0', remark='release-box shelve=x y z 朝向 box=编码  check=是否校验 scan=是否扫码 down=是否边放边降 return=是否返回地码 profile=参数集编号,0-默认' where cmd_code='release-box'"

	private fun log(method: String, msg: Any = "called") {
		InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
	}

	override fun ddl() = listOf(
		sqlDelUserCode,
		sqlUpdateTakeBox,
		sqlUpdateReleaseBox
	)

	override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
		fun _log(msg: Any) = log("run", msg)
		runCatching {
			// A failure anywhere in the batch is logged as a warning and not rethrown.
			jdbc.batchUpdate(*ddl().toTypedArray())
		}.onFailure {
			_log("WARNING ${it.message}")
		}
	}
}
