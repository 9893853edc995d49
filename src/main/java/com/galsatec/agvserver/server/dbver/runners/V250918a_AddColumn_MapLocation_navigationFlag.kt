/*
 * Adds the navigation_flag column to map_location only when the supplied table description lacks
 * it. run looks the table up in the map, checks its column names without regard to case, and runs
 * the ALTER. It then records the new column in that same description so it matches the database.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250918a_AddColumn_MapLocation_navigationFlag : IPatchRunner
{
    // Because the column is not null, existing rows get the default value 0.
    const val sqlAddColumn = "alter table map_location add navigation_flag tinyint unsigned not null default 0 comment '导航方式 0-QR 1-SLAM'"

    private fun info(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)

    override fun ddl(): List<String> {
        return listOf(sqlAddColumn)
    }

    override fun run(jdbc: JdbcTemplate, tables:Map<String, TableInfo>) {
        val tab = tables["map_location"] ?: run {
            runLog("WARNING table `map_location` not found")
            return
        }
        val exists = tab.columns.any {
            // A column with a null name counts as no match.
            it.columnname?.equals("navigation_flag",ignoreCase=true)?:false
        }

        if (!exists) {
            try {
                jdbc.batchUpdate(sqlAddColumn)
                // This is reached only after the ALTER succeeds; a failure jumps to the catch and
                // leaves the column list unchanged.
                tab.columns.add(ColumnInfo().apply {
                    tablename = tab.tablename
                    columnname = "navigation_flag"
                })
            } catch (e: Throwable) {
                runLog("WARNING ${e.message}")
            }
        }
    }

    private fun runLog(msg: Any?) = info("run", msg)
}
