/*
 * Adds the maintenance_auto_assist column to agv_robot as one patch step. run looks the table up
 * in the supplied metadata map and returns early when the table is absent or already lists the
 * column, comparing the name case-insensitively. Otherwise it executes the alter statement and
 * records the new column in that same metadata, so a later check against the map sees it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * agv_robot：增加维护档位列 `maintenance_auto_assist`（1=允许自动泊车/充电(B)，0=仅手动(A)，默认 1）。
 * 列已存在时跳过。
 */
object V260715a_AddColumn_AgvRobot_maintenanceAutoAssist : IPatchRunner {

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    const val sqlAddColumn =
        "alter table agv_robot add maintenance_auto_assist tinyint not null default 1 comment '维护档位：1=允许自动泊车/充电(B)，0=仅手动(A)'"

    override fun ddl(): List<String> = listOf(sqlAddColumn)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val t = tables["agv_robot"] ?: run {
            log("run", "WARNING table `agv_robot` not found")
            return
        }
        if (t.columns.any { it.columnname.equals("maintenance_auto_assist", ignoreCase = true) }) {
            log("run", "column `maintenance_auto_assist` already exists")
            return
        }
        runCatching {
            jdbc.batchUpdate(sqlAddColumn)
            // Appending to t.columns keeps the in-memory metadata in step with the database. This
            // runs only after batchUpdate returns, so a failed alter leaves the list unchanged.
            val list = t.columns

            list.add(ColumnInfo().apply {
                tablename = t.tablename
                columnname = "maintenance_auto_assist"
            })
        }.onFailure { log("run", "WARNING ${it.message}") }
    }
}
