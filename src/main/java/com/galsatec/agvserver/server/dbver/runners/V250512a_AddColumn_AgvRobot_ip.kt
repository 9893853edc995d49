/*
 * Adds a nullable ip column to agv_robot. run() looks up agv_robot in the supplied table map and
 * checks its cached column list. Only when ip is missing does it execute sqlAddColumn, and after
 * that it records the column in the cache. ddl() just returns the statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** 增加字段 agv_robot.ip
 */
object V250512a_AddColumn_AgvRobot_ip : IPatchRunner {

    const val sqlAddColumn: String = "alter table agv_robot add `ip` varchar(20) NULL COMMENT 'IP地址'"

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
        val tablename = "agv_robot"
        val table: TableInfo
        table = tables[tablename] ?: return runLog("WARNING table `$tablename` not found")

        // The match ignores case, so an existing IP or Ip column counts as present and the alter
        // is skipped.
        val hascolumn = !table.columns.none {
            it.columnname.equals("ip", true)
        }
        if (!hascolumn)
            runCatching {
                arrayOf(
                    sqlAddColumn,
                ).also {
                    jdbc.batchUpdate(*it)
                }
                // This is reached only when batchUpdate returned without throwing, so the cache
                // never lists a column that the alter failed to add.
                table.columns.add(ColumnInfo().also { info ->
                    info.tablename = table.tablename
                    info.columnname = "ip"
                })
            }.onFailure {
                runLog("WARNING ${it?.message}")
            }
    }
}
