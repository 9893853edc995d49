/*
 * Adds maintenance_flag to agv_robot, using the cached table map to decide whether the ALTER is
 * needed. run() logs and stops if agv_robot is absent or already has the column. Otherwise it runs
 * the ALTER and appends a matching ColumnInfo to the cached columns.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * agv_robot 增加 maintenance_flag：维护模式，1=暂停接业务单。
 */
object V260709a_AddColumn_AgvRobot_maintenanceFlag : IPatchRunner {

    /**
     * Because of the not-null default of 0, existing rows get 0.
     */
    val sqlAddColumn = """
        alter table agv_robot add maintenance_flag tinyint not null default 0 comment '维护模式：1=暂停接业务单'
    """.trimIndent()

    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(sqlAddColumn)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any) = info("run", msg)
        val table = tables["agv_robot"] ?: run {
            _log("WARNING table `agv_robot` not found")
            return
        }
        // The name check ignores case, so "MAINTENANCE_FLAG" counts as present. Columns whose name
        // is null never match.
        if (table.columns.any { it.columnname?.equals("maintenance_flag", ignoreCase = true) == true }) {
            _log("column `maintenance_flag` already exists")
            return
        }
        runCatching {
            // The ColumnInfo append below runs only if this call returns without throwing, because
            // both are inside runCatching.
            jdbc.batchUpdate(sqlAddColumn)
            // keep the cached table info in step with the new column
            table.columns.add(ColumnInfo().also {
                it.tablename = table.tablename
                it.columnname = "maintenance_flag"
            })
        }.onFailure { e ->
            _log("WARNING ${e.message}")
        }
    }

}
