/*
 * Adds the srcdepth and dstdepth columns to ioswap_box when they are missing. run reads the column
 * list from the tables map and queues only the alter statements whose column is absent. It then
 * sends the queued statements in one JDBC batch. ddl returns both statements whatever the current
 * schema holds.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V230522a_AddColumn_IOSwapBox_srcdepth : IPatchRunner
{
    // Writes to the root Influx table, tagged with this object's simple class name and the given
    // method name.
    private fun info(method: String, msg: Any = "called")
    {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }
    override fun ddl(): List<String>
    {
        return listOf(SQL_add_srcdepth, SQL_add_dstdepth)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>)
    {
        // Without an ioswap_box entry the run logs and returns without issuing any SQL.
        val table = tables["ioswap_box"]
        if(table == null)
        {
            runLog("return table ioswap_box not found")
            return
        }

        val ddllist = mutableListOf<String>()

        // Column names are compared ignoring case. Each column is checked on its own, so a schema
        // that already has only one of them gets just the other.
        if(table.columns.none { it.columnname.equals("srcdepth", true) })
        {
            runLog(SQL_add_srcdepth)
            ddllist += SQL_add_srcdepth
        }
        if(table.columns.none { it.columnname.equals("dstdepth", true) })
        {
            runLog(SQL_add_dstdepth)
            ddllist += SQL_add_dstdepth
        }
        // Skipped when both columns exist, so running the patch again issues no statement.
        if(ddllist.isNotEmpty())
        {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }

    private fun runLog(msg: Any) = info("run", msg)
    private const val SQL_add_srcdepth = "alter table ioswap_box add srcdepth tinyint unsigned not null default 1 comment '双深位之取货深度 1-外格 2-内格'"
    private const val SQL_add_dstdepth = "alter table ioswap_box add dstdepth tinyint unsigned not null default 1 comment '双深位之放货深度 1-外格 2-内格'"
}
