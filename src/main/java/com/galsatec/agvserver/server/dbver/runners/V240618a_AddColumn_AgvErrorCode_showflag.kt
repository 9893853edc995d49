/*
 * Adds a showflag column to agv_error_code when the table is known and has no such column. It then
 * adds the column to that table's entry in the shared map. If the map has no agv_error_code entry,
 * run() logs a warning and changes nothing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 添加 {{agv_error_code.showflag}} 字段
 * add-column
 */
object V240618a_AddColumn_AgvErrorCode_showflag : IPatchRunner {
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        val sql = sqlAddShowflag

        return listOf(
            sql
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val sql = sqlAddShowflag
        val tbl = "agv_error_code"

        val table: TableInfo? = tables[tbl]
        if (table == null) {
            logRun("WARNING table `$tbl` not found")
            return
        }
        // The name is compared ignoring case, so an existing "ShowFlag" counts as present and
        // nothing runs.
        if (table.columns.none { it.columnname.equals("showflag", true) }) {
            // batchUpdate here carries a single statement, and the map is updated only if it
            // returns without throwing.
            jdbc.batchUpdate(sql)

            // This mutates the shared TableInfo's column list in place, so later runners see
            // showflag without re-reading the schema.
            table.columns.add(ColumnInfo().apply {
                tablename = table.tablename
                columnname = "showflag"
            })
        }
    }

    private fun logRun(msg: Any) {
        info("run", msg)
    }

    /**
     * Existing rows get 1 through the default, since the column is not null.
     */
    const val sqlAddShowflag =
        "alter table agv_error_code add showflag tinyint(1) not null default 1 comment '是否默认显示'"
}
