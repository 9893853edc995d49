/*
 * Adds three VDA-related columns to agv_model. Each column is added only when the cached table
 * metadata shows it is absent, so running the patch again leaves existing columns untouched.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

//1.ADD — agv_model 表新增 VDA 协议相关列
object V260519a_AddColumn_AgvModel_vda : IPatchRunner {
	private fun info(method: String, msg: Any? = "called") =
		InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)

	/**
	 * Because of not null default 0, existing rows get 0 in the new column.
	 */
	const val sqlAddVdaEnabled = "alter table agv_model add vda_enabled tinyint(1) not null default 0 " +
		"comment '是否启用VDA协议，0-禁用，1-启用，默认禁用'"

	const val sqlAddVdaManufacturer = "alter table agv_model add vda_manufacturer varchar(50) default null " +
		"comment 'VDA协议厂家，SEER-仙工，HikRobot-海康'"

	const val sqlAddVdaVersion = "alter table agv_model add vda_version varchar(10) default 'V2.0.0' " +
		"comment 'VDA协议版本号，默认V2.0.0'"

	override fun ddl() = listOf(sqlAddVdaEnabled, sqlAddVdaManufacturer, sqlAddVdaVersion)

	// 列不存在时执行 sql，并把新列记入 table.columns
	private fun addColumnIfMissing(jdbc: JdbcTemplate, table: TableInfo, columnName: String, sql: String) {
		// Names are compared case-insensitively against the cached metadata; an entry with a null
		// columnname never counts as a match.
		val exists = table.columns.any { it.columnname?.equals(columnName, ignoreCase = true) == true }
		if (exists) return
		jdbc.batchUpdate(sql)
		// Recording the new column in the shared TableInfo lets later existence checks against
		// this map see it without reloading the metadata.
		table.columns.add(ColumnInfo().apply {
			tablename = table.tablename
			this.columnname = columnName
		})
	}

	override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
		fun _log(msg: Any?) = info("run", msg)
		// If agv_model is not in the map, nothing is altered and only a warning is logged.
		val table = tables["agv_model"] ?: run {
			_log("WARNING table `agv_model` not found")
			return
		}
		// All three additions share one runCatching, so the first failure skips the rest. Columns
		// added before the failure stay recorded.
		runCatching {
			addColumnIfMissing(jdbc, table, "vda_enabled", sqlAddVdaEnabled)
			addColumnIfMissing(jdbc, table, "vda_manufacturer", sqlAddVdaManufacturer)
			addColumnIfMissing(jdbc, table, "vda_version", sqlAddVdaVersion)
		}.onFailure { e -> _log("WARNING ${e.message}") }
	}
}
