/*
 * Adds an update_time timestamp column and a descending index on it to a fixed set of map and log
 * tables that lack the column. run walks the object's own table list and uses the passed-in
 * metadata to find tables without the column. For each such table it queues the column statement
 * and the index statement, then runs them all in one batch. ddl reports only the column
 * statements, not the index ones.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V230526a_AddColumn_MapPoint_update_time : IPatchRunner
{
    private fun info(method: String, msg: Any = "called")
    {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    // The order of this list sets the order of the batch and of ddl's output.
    private val tables = arrayOf(
            "map_point",
            "map_location",
            "map_path",
            "map_shelf",
            "map_shelf_stack",
            "agv_alert_log",
            "ioswap_box",
    )

    override fun ddl(): List<String>
    {
        return tables.map(::genAddColumnSQL)
    }

    // The column defaults to the current time on insert, and the on update clause resets it on
    // every row update.
    private fun genAddColumnSQL(table: String) =
            "alter table $table add update_time datetime not null default now() on update now() comment '更新时间戳'"

    // For map_point this yields an index named map_point_update_time on update_time in descending
    // order.
    private fun genAddIndexSQL(table: String) =
            "alter table $table add index ${table}_update_time(update_time desc)"

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>)
    {

        val ddllist = mutableListOf<String>()

        // this.tables is the object's own list of names. The tables parameter shadows it and holds
        // the schema metadata keyed by table name.
        for(table in this.tables)
        {
            if(noneUpdateTime(tables, table))
            {
                // The column statement comes before its index, so the index refers to a column
                // that already exists.
                for(sql in arrayOf(genAddColumnSQL(table), genAddIndexSQL(table)))
                {
                    runLog(sql)
                    ddllist += sql
                }
            }
        }

        if(ddllist.isNotEmpty())
        {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }

    private fun runLog(msg: Any) = info("run", msg)

    // a table that is missing counts as already having the column
    private fun noneUpdateTime(tables: Map<String, TableInfo>, table: String): Boolean
    {
        // The column name check ignores case.
        return tables[table]?.columns?.none { it.columnname.equals("update_time", true) }
                ?: false
    }
}
