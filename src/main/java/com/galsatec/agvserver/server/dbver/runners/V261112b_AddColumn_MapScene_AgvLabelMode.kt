/*
 * Adds the agv_label_mode column to map_scene, where 0 shows the AGV number and 1 shows the alias.
 * run() returns early with a log line when map_scene is missing from the cached metadata or
 * already has the column in any letter case. Otherwise it runs the alter and records the column in
 * the cache.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * map_scene 增加 agv_label_mode 列（场景监控 AGV 标签显示：0-编号 1-别名）。
 */
object V261112b_AddColumn_MapScene_AgvLabelMode : IPatchRunner {

    const val sqlAddColumn =
        "alter table map_scene add agv_label_mode tinyint unsigned not null default 0 comment '场景监控AGV标签显示：0-编号 1-别名'"

    override fun ddl(): List<String> = listOf(sqlAddColumn)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["map_scene"] ?: run {
            runLog("WARNING table `map_scene` not found")
            return
        }
        val exists = table.columns.any { it.columnname.equals("agv_label_mode", true) }
        if (exists) {
            runLog("column `agv_label_mode` already exists")
            return
        }
        try {
            jdbc.batchUpdate(sqlAddColumn)
            // The column is recorded only after the alter succeeds, so a failed alter leaves the
            // cache unchanged and its error is only logged, not rethrown.
            table.columns.add(ColumnInfo().apply {
                tablename = table.tablename
                columnname = "agv_label_mode"
            })
        } catch (e: Throwable) {
            runLog("WARNING ${e.message}")
        }
    }

    private fun runLog(msg: Any?) = info("run", msg)
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }
}
