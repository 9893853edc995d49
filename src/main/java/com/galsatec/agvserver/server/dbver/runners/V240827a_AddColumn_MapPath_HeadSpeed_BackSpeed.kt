/*
 * Adds head_speed and back_speed speed-limit columns to map_path and seeds them from max_speed.
 * run adds each column through toAddColumn, which skips a column already listed in the table
 * metadata and records one it adds. It then runs the seeding update. Failures while adding a
 * column are logged, but the update is not wrapped.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240827a_AddColumn_MapPath_HeadSpeed_BackSpeed : IPatchRunner {
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    const val sqlHeadSpeed = "alter table map_path add column head_speed smallint unsigned not null default 0 comment '前向限速'"
    const val sqlBackSpeed = "alter table map_path add column back_speed smallint unsigned not null default 0 comment '反向限速'"
    const val sqlDefaultValue = "update map_path set head_speed=max_speed,back_speed=max_speed where head_speed=0 or back_speed=0"

    override fun ddl() = listOf(
        sqlHeadSpeed,
        sqlBackSpeed,
        sqlDefaultValue,
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["map_path"] ?: return runlog("WARNING table `map_path` not found")
        table.toAddColumn(jdbc,"head_speed", sqlHeadSpeed)
        table.toAddColumn(jdbc,"back_speed", sqlBackSpeed)
        // This runs every time, even when both columns already existed. Any row with either speed
        // at 0 gets both set to max_speed: with max_speed 30, head 0 and back 50, both become 30.
        // An exception here reaches the caller.
        jdbc.update(sqlDefaultValue)
    }

    private fun IPatchRunner.runlog(msg: Any?) = info("run", msg)

    // Adds the column only if the table does not already have it (case-insensitive match)
    private fun TableInfo.toAddColumn(jdbc: JdbcTemplate, col: String, sql: String) {
        // On success, the new ColumnInfo keeps the cached column list in step with the database.
        // On failure, only the message is logged and nothing is recorded.
        if (this.columns.firstOrNull { it.columnname?.equals(col, true) == true } == null) runCatching {
            jdbc.batchUpdate(sql)
            this.columns.add(ColumnInfo().apply {
                tablename = this@toAddColumn.tablename
                columnname = col
            })
        }.getOrElse {
            runlog("WARNING ${it.message}")
        }
    }
}
