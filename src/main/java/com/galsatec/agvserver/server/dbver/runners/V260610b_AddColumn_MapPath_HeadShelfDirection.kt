/*
 * Adds the nullable integer columns head_shelf_direction and back_shelf_direction to map_path when
 * the cached table metadata does not list them yet. run finds the table in the metadata map, and
 * if it is absent, logs a warning and returns. Otherwise it applies each ALTER through
 * addColumnIfMissing, which also appends the new column to the cached TableInfo. ddl returns both
 * statements regardless of current state.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260610b_AddColumn_MapPath_HeadShelfDirection : IPatchRunner {

    /**
     * With null allowed and no default, the column holds null for every existing path row.
     */
    const val sqlAddHeadShelfDir =
        "alter table map_path add head_shelf_direction int null comment '绿线货架朝向'"

    const val sqlAddBackShelfDir =
        "alter table map_path add back_shelf_direction int null comment '红线货架朝向'"

    private fun info(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this.javaClass.simpleName, method, msg)

    override fun ddl(): List<String> {
        return listOf(
            sqlAddHeadShelfDir,
            sqlAddBackShelfDir
        )
    }

    private fun addColumnIfMissing(
        jdbc: JdbcTemplate,
        table: TableInfo,
        columnName: String,
        sql: String
    ) {
        // This is a case-insensitive match against cached names with no database query, so the
        // check relies on the metadata being current.
        val hasColumn = table.columns.any { it.columnname?.equals(columnName, ignoreCase = true) == true }
        if (!hasColumn) {
            jdbc.batchUpdate(sql)
            val colInfo = ColumnInfo()
            colInfo.tablename = table.tablename
            colInfo.columnname = columnName
            table.columns.add(colInfo)
        }
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["map_path"]
        if (table == null) {
            runLog("WARNING table `map_path` not found")
            return
        }
        // If the first ALTER throws, the second is not attempted, and the error message is only
        // logged.
        runCatching {
            addColumnIfMissing(jdbc, table, "head_shelf_direction", sqlAddHeadShelfDir)
            addColumnIfMissing(jdbc, table, "back_shelf_direction", sqlAddBackShelfDir)
        }.onFailure { e ->
            runLog("WARNING ${e.message}")
        }
    }

    private fun runLog(msg: Any?) = info("run", msg)
}
