/*
 * Upgrades the map_path table by adding the head_move_mode and back_move_mode columns and dropping
 * the head_side_flag and back_side_flag columns. run looks up map_path's TableInfo and passes each
 * new column name with its add statement to DbverPatchService.addColumnIfMissing. It then drops
 * each legacy column found in that TableInfo, keeping the in-memory column list in step with the
 * database. Every message goes through logRun and info to InfluxLogger.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * map_path 表新增 head_move_mode / back_move_mode 两列，并删除旧的 head_side_flag / back_side_flag 列
 * - 绿线（head_move_mode）行进方式：0-普通 1-侧移(四向叉车, 抱叉为头)
 * - 红线（back_move_mode）行进方式：0-普通 1-侧移(四向叉车, 抱叉为头)
 */
object V261029a_AddColumn_MapPath_MoveMode : IPatchRunner {


    const val COLUMN_HEAD = "head_move_mode"
    const val COLUMN_BACK = "back_move_mode"



    const val sqlAddHeadMoveMode =
        "alter table map_path add column $COLUMN_HEAD tinyint not null default 0 comment '绿线行进方式: 0-普通 1-侧移(四向叉车, 抱叉为头)'"

    const val sqlAddBackMoveMode =
        "alter table map_path add column $COLUMN_BACK tinyint not null default 0 comment '红线行进方式: 0-普通 1-侧移(四向叉车, 抱叉为头)'"

    /** 需要删除的旧列 */
    private val legacyColumns = listOf("head_side_flag", "back_side_flag")

    /**
     * Only the two add statements are listed here; the legacy drops happen solely inside run.
     */
    override fun ddl() = listOf(sqlAddHeadMoveMode, sqlAddBackMoveMode)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tableInfo = tables["map_path"]
        // A missing table is only logged, and the patch returns without changes instead of
        // throwing.
        if (tableInfo == null) {
            logRun("WARNING table `map_path` not found")
            return
        }

        DbverPatchService.addColumnIfMissing(jdbc, tableInfo, COLUMN_HEAD, sqlAddHeadMoveMode)
        DbverPatchService.addColumnIfMissing(jdbc, tableInfo, COLUMN_BACK, sqlAddBackMoveMode)

        legacyColumns.forEach { legacy ->
            val exists = tableInfo.columns.any { it.columnname?.equals(legacy, ignoreCase = true) == true }
            if (exists) {
                // A failure on one legacy column is logged, and the loop moves on to the next.
                runCatching {
                    logRun("drop legacy map_path.$legacy")
                    jdbc.update("alter table map_path drop column $legacy")
                    // Removing the column from the shared TableInfo after a successful drop keeps
                    // later checks against it from seeing the dropped column.
                    tableInfo.columns.removeIf { it.columnname?.equals(legacy, ignoreCase = true) == true }
                }.onFailure { e -> logRun("WARNING drop $legacy failed: ${e.message}") }
            }
        }
    }
    private fun logRun(msg: Any?) {
        info("run", msg)
    }

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }
}
