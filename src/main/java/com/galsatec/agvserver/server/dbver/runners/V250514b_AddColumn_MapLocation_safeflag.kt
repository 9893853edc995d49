/*
 * Adds safeflag to map_location as tinyint(1) not null default 0, so every existing location
 * starts at 0. The alter runs only when map_location appears in the supplied map and its cached
 * columns lack safeflag in any letter case. Success is mirrored into the cache, and ddl() just
 * lists the statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** 增加字段 map_location.safeflag
 *  火警逃生标识
 */
object V250514b_AddColumn_MapLocation_safeflag : IPatchRunner {

    const val sqlAddColumn: String = "alter table map_location add safeflag tinyint(1) not null default 0 comment '火警逃生标识'"

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(
            sqlAddColumn,
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = info("run", msg)
        val tablename = "map_location"
        val table: TableInfo
        // The return yields runLog's Unit result, so a missing map_location ends run() after one
        // warning and no SQL.
        table = tables[tablename] ?: return runLog("WARNING table `$tablename` not found")

        val hascolumn = !table.columns.none {
            it.columnname.equals("safeflag", true)
        }
        if (!hascolumn)
            runCatching {
                arrayOf(
                    sqlAddColumn,
                ).also {
                    jdbc.batchUpdate(*it)
                }
                // This runs only after batchUpdate succeeded. Updating the shared TableInfo means
                // a second run() with the same map finds safeflag and skips the alter.
                table.columns.add(ColumnInfo().also { info ->
                    info.tablename = table.tablename
                    info.columnname = "safeflag"
                })
            }.onFailure {
                runLog("WARNING ${it?.message}")
            }
    }
}
