/*
 * Adds a nullable varchar(50) heading column to map_point and map_location, skipping any table
 * missing from the table map or already holding that column. ddl() returns both statements
 * unconditionally, while run() collects only the needed ones, logs each through InfluxLogger and
 * sends them together.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240412a_AddColumn_MapPoint_heading : IPatchRunner {
    private val SQL_addcolumn1 =
        "alter table map_point add heading varchar(50) null comment '车头朝向角度，逗号分隔, List<Double>'"
    private val SQL_addcolumn2 =
        "alter table map_location add heading varchar(50) null comment '车头朝向角度，逗号分隔, List<Double>'"

    override fun ddl(): List<String> {
        return listOf<String>(SQL_addcolumn1, SQL_addcolumn2)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = mutableListOf<String>()
        // only add the column where the table exists and has no "heading" column yet
        tables["map_point"]?.let { table ->
            if (table.columns.none { it.columnname.equals("heading", true) }) {
                run_log(SQL_addcolumn1)
                ddllist.add(SQL_addcolumn1)
            }
        }
        tables["map_location"]?.let { table ->
            if (table.columns.none { it.columnname.equals("heading", true) }) {
                run_log(SQL_addcolumn2)
                ddllist.add(SQL_addcolumn2)
            }
        }
        // a batch is only sent when at least one table needs the column, so a second run issues
        // nothing.
        if (ddllist.isNotEmpty()) {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }

    /**
     * every log entry goes to the root table with -1 and this object's simple class name, method
     * and msg passed through.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(
            InfluxTable.root,
            -1, this::class.java.simpleName,
            method, msg
        )
    }

    private fun run_log(msg: Any?) = info("run", msg)
}
