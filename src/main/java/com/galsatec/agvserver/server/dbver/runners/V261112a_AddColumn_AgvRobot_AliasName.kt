/*
 * Adds an alias_name column to agv_robot and fills in blank aliases. run() skips with a warning
 * when agv_robot is absent from the cached metadata. Otherwise it adds the column only when no
 * column matches alias_name in any letter case, records the new column in that cache, and then
 * runs the fill update. ddl() lists both statements.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * agv_robot 增加 alias_name 列（车辆别名）。
 */
object V261112a_AddColumn_AgvRobot_AliasName : IPatchRunner {

    const val sqlAddColumn =
        "alter table agv_robot add alias_name varchar(50) not null default '' comment '别名（场景监控显示，空则回退编号）'"

    /**
     * This runs even when the column already existed, but it only changes null or empty aliases:
     * robot_no 12 gives '12', while robot_no 0 with robot_id 7 gives '7'.
     */
    const val sqlFillAliasName =
        "update agv_robot\nset alias_name = concat('', case when robot_no > 0 then robot_no else robot_id end)\nwhere alias_name is null or alias_name = ''"

    override fun ddl(): List<String> {
        return listOf(sqlAddColumn, sqlFillAliasName)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["agv_robot"] ?: run {
            runLog("WARNING table `agv_robot` not found")
            return
        }
        try {
            val exists = table.columns.any { it.columnname.equals("alias_name", true) }
            if (!exists) {
                jdbc.batchUpdate(sqlAddColumn)
                table.columns.add(ColumnInfo().apply {
                    tablename = table.tablename
                    columnname = "alias_name"
                })
            }
            jdbc.update(sqlFillAliasName)
        } catch (e: Throwable) {
            runLog("WARNING ${e.message}")
        }
    }

    private fun runLog(msg: Any?) = info("run", msg)
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }
}
