package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 为 project_area 表追加起点/终点范围字段：
 *	起点	srcx0, srcx1, srcy0, srcy1, srch0, srch1	double(8,3)
 *	终点	dstx0, dstx1, dsty0, dsty1, dsth0, dsth1	double(8,3)
 * 已存在的字段不再追加。
 */
object V260105a_AddColumn_projectArea : IPatchRunner {

	/**
	 * double(8,3) allows 8 digits, 3 of them after the point, so values range up to ±99999.999.
	 * The not null default 0.0 fills existing rows with 0.0.
	 */
	const val sqlAddColumnX0 = "alter table project_area add srcx0 double(8,3) not null default 0.0 comment '起点X0';"
	const val sqlAddColumnX1 = "alter table project_area add srcx1 double(8,3) not null default 0.0 comment '起点X1';"
	const val sqlAddColumnY0 = "alter table project_area add srcy0 double(8,3) not null default 0.0 comment '起点Y0';"
	const val sqlAddColumnY1 = "alter table project_area add srcy1 double(8,3) not null default 0.0 comment '起点Y1';"
	const val sqlAddColumnH0 = "alter table project_area add srch0 double(8,3) not null default 0.0 comment '起点最小高度';"
	const val sqlAddColumnH1 = "alter table project_area add srch1 double(8,3) not null default 0.0 comment '起点最大高度';"
	const val sqlAddColumnDSTX0 = "alter table project_area add dstx0 double(8,3) not null default 0.0 comment '终点X0';"
	const val sqlAddColumnDSTX1 = "alter table project_area add dstx1 double(8,3) not null default 0.0 comment '终点X1';"
	const val sqlAddColumnDSTY0 = "alter table project_area add dsty0 double(8,3) not null default 0.0 comment '终点Y0';"
	const val sqlAddColumnDSTY1 = "alter table project_area add dsty1 double(8,3) not null default 0.0 comment '终点Y1';"
	const val sqlAddColumnDSTH0 = "alter table project_area add dsth0 double(8,3) not null default 0.0 comment '终点最小高度';"
	const val sqlAddColumnDSTH1 = "alter table project_area add dsth1 double(8,3) not null default 0.0 comment '终点最大高度';"

	/**
	 * This returns all twelve statements no matter which columns already exist; only run() skips
	 * the existing ones.
	 */
	override fun ddl(): List<String> {
		return listOf(sqlAddColumnX0, sqlAddColumnX1, sqlAddColumnY0, sqlAddColumnY1, sqlAddColumnH0, sqlAddColumnH1
			, sqlAddColumnDSTX0, sqlAddColumnDSTX1, sqlAddColumnDSTY0, sqlAddColumnDSTY1, sqlAddColumnDSTH0, sqlAddColumnDSTH1)
	}

	override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
		var tableInfo = tables["project_area"]
		// Without the table nothing is added; the run only logs a warning and returns normally.
		if (tableInfo == null) {
			runLog("WARNING table `project_area` not found")
			return
		}
		val tbl = tableInfo // Local non-null reference

		// The check uses the column list captured before this run, compares names
		// case-insensitively, and never matches a column whose name is null. Each column is tested
		// on its own, so a table that already has some of these columns gets only the rest.
		if (tbl.columns.none { it.columnname?.equals("srcx0", ignoreCase = true) == true }) {
			// The statement is logged before it runs, so it appears in the log even when the
			// update throws.
			runLog(sqlAddColumnX0)
			// Each column is added by its own statement. If one fails, the columns added before it
			// stay, and a later run skips them and retries from there.
			jdbc.update(sqlAddColumnX0)
		}

		if (tbl.columns.none { it.columnname?.equals("srcx1", ignoreCase = true) == true }) {
			runLog(sqlAddColumnX1)
			jdbc.update(sqlAddColumnX1)
		}

		if (tbl.columns.none { it.columnname?.equals("srcy0", ignoreCase = true) == true }) {
			runLog(sqlAddColumnY0)
			jdbc.update(sqlAddColumnY0)
		}

		if (tbl.columns.none { it.columnname?.equals("srcy1", ignoreCase = true) == true }) {
			runLog(sqlAddColumnY1)
			jdbc.update(sqlAddColumnY1)
		}

		if (tbl.columns.none { it.columnname?.equals("srch0", ignoreCase = true) == true }) {
			runLog(sqlAddColumnH0)
			jdbc.update(sqlAddColumnH0)
		}

		if (tbl.columns.none { it.columnname?.equals("srch1", ignoreCase = true) == true }) {
			runLog(sqlAddColumnH1)
			jdbc.update(sqlAddColumnH1)
		}

		if (tbl.columns.none { it.columnname?.equals("dstx0", ignoreCase = true) == true }) {
			runLog(sqlAddColumnDSTX0)
			jdbc.update(sqlAddColumnDSTX0)
		}

		if (tbl.columns.none { it.columnname?.equals("dstx1", ignoreCase = true) == true }) {
			runLog(sqlAddColumnDSTX1)
			jdbc.update(sqlAddColumnDSTX1)
		}

		if (tbl.columns.none { it.columnname?.equals("dsty0", ignoreCase = true) == true }) {
			runLog(sqlAddColumnDSTY0)
			jdbc.update(sqlAddColumnDSTY0)
		}

		if (tbl.columns.none { it.columnname?.equals("dsty1", ignoreCase = true) == true }) {
			runLog(sqlAddColumnDSTY1)
			jdbc.update(sqlAddColumnDSTY1)
		}

		if (tbl.columns.none { it.columnname?.equals("dsth0", ignoreCase = true) == true }) {
			runLog(sqlAddColumnDSTH0)
			jdbc.update(sqlAddColumnDSTH0)
		}

		if (tbl.columns.none { it.columnname?.equals("dsth1", ignoreCase = true) == true }) {
			runLog(sqlAddColumnDSTH1)
			jdbc.update(sqlAddColumnDSTH1)
		}

	}

	private fun runLog (msg : Any?) {
		info("run", msg)
	}

	private fun info(method : String, msg : Any? = "called") {
		// robotid -1 is passed because these log entries are not tied to a robot.
		InfluxLogger.log(InfluxTable.root, robotid = -1, classtag = this::class.java.simpleName, methodtag = method, msg = msg)
	}
}
