/*
 * Adds the under_rack_adjust_mode tinyint column, with default 0, to map_location. ddl() exposes
 * the single statement. run() looks up the cached map_location metadata, logs a warning and stops
 * if it is absent, and otherwise passes the table, the column name and the statement to
 * DbverPatchService.addColumnIfMissing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * map_location 增加 under_rack_adjust_mode 列（货架下微调模式）。
 */
object V261112a_AddColumn_MapLocation_UnderRackAdjustMode : IPatchRunner {

    /** 新增列名 */
    const val COLUMN = "under_rack_adjust_mode"

    /** SQL：添加货架下微调模式列 */
    const val sqlAddColumn =
        "alter table map_location add column $COLUMN tinyint not null default 0 comment '货架下微调模式: 0-不限制 1-车身可以微动托盘不能动 2-车身不可动托盘不能动 3-车身可以旋转托盘不能动 4-车身不能动托盘可以动 5-车身可以微动托盘可以动'"

    override fun ddl() = listOf(sqlAddColumn)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["map_location"] ?: run {
            runLog("WARNING table `map_location` not found")
            return
        }
        // COLUMN is interpolated into sqlAddColumn, so the name checked here and the name the
        // statement adds stay the same.
        DbverPatchService.addColumnIfMissing(jdbc, table, COLUMN, sqlAddColumn)
    }

    private fun runLog(msg: Any?) = info("run", msg)
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }
}
