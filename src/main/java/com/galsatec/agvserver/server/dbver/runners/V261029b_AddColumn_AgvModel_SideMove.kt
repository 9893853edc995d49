/*
 * Adds the side_move_enabled flag column to agv_model through
 * DbverPatchService.addColumnIfMissing, and ddl() lists the same statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/**
 * agv_model 表新增 side_move_enabled 列
 *
 * 标记该车型是否支持侧移（四向叉车）
 */
object V261029b_AddColumn_AgvModel_SideMove : IPatchRunner {


    const val sqlAddSideMoveEnabled =
        "alter table agv_model add column side_move_enabled tinyint(1) not null default 0 comment '是否支持侧移(四向叉车): 1=支持, 0=不支持'"

    override fun ddl() = listOf(sqlAddSideMoveEnabled)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Unlike the map_path patch, a missing agv_model table is not tolerated: requireNotNull
        // throws IllegalArgumentException with this message, and nothing is altered.
        val tableInfo = requireNotNull(tables["agv_model"]) { "table `agv_model` not found" }
        DbverPatchService.addColumnIfMissing(jdbc, tableInfo, "side_move_enabled", sqlAddSideMoveEnabled)
    }
}
