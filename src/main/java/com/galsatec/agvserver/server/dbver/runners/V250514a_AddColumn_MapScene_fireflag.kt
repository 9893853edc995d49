/*
 * Adds fireflag to map_scene as tinyint(1) not null default 0, so existing rows start at 0. run()
 * finds map_scene in the supplied table map and returns with a warning if it is absent. It
 * executes sqlAddColumn only when no cached column is named fireflag, and after success it appends
 * fireflag to that cache. ddl() returns the statement without running it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** 增加字段 map_scene.fireflag
 *  是否处于火警状态
 */
object V250514a_AddColumn_MapScene_fireflag : IPatchRunner {

    const val sqlAddColumn: String = "alter table map_scene add fireflag tinyint(1) not null default 0 comment '火警状态 0-关闭 1-告警'"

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
        val tablename = "map_scene"
        val table: TableInfo
        table = tables[tablename] ?: return runLog("WARNING table `$tablename` not found")

        // The name match ignores case, so a column named FireFlag already counts as present.
        val hascolumn = !table.columns.none {
            it.columnname.equals("fireflag", true)
        }
        if (!hascolumn)
            runCatching {
                arrayOf(
                    sqlAddColumn,
                ).also {
                    jdbc.batchUpdate(*it)
                }
                table.columns.add(ColumnInfo().also { info ->
                    info.tablename = table.tablename
                    info.columnname = "fireflag"
                })
            }.onFailure {
                runLog("WARNING ${it?.message}")
            }
    }
}
