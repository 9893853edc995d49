/*
 * Adds an int robot_no column, not null with default 0, to agv_robot as one schema patch. ddl only
 * exposes the ALTER text. run applies it when the passed table metadata lacks the column, then
 * appends a ColumnInfo to that same metadata so later lookups in the shared map see the column
 * without rereading the schema.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250717a_AddColumn_AgvRobot_robotNo: IPatchRunner {
    const val sqlAddColumn = "alter table agv_robot add robot_no int not null default 0 comment '自定义编号'"

    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(sqlAddColumn)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = info("run", msg)

        // A missing table is only logged, and run returns without raising an error.
        val t = tables["agv_robot"]
        if (t == null) {
            runLog("WARNING table `agv_robot` not found")
            return
        }

        // 确认该column是否存在
        val exists = t.columns.any { it.columnname.equals("robot_no", ignoreCase = true) }
        if (!exists) {
            try {
                jdbc.batchUpdate(sqlAddColumn)

                // 补充进数据结构
                t.columns.add(ColumnInfo().apply {
                    tablename = t.tablename
                    columnname = "robot_no"
                })
            }catch (e: Throwable) {
                // Failures are logged, not rethrown, and leave the metadata unchanged.
                runLog("WARNING ${e.message}")
            }
        }
    }
}
