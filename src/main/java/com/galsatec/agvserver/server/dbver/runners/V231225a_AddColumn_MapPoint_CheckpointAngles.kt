/*
 * Adds a nullable checkpoint_angles varchar(20) column to map_point unless the supplied table map
 * already lists it. run looks up map_point's TableInfo and queues the alter statement only when no
 * column of that name exists. It then sends the queue as a batch, and if the table is missing it
 * logs and returns.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V231225a_AddColumn_MapPoint_CheckpointAngles : IPatchRunner {
    private fun info(method:String,msg:Any?="called"){
        InfluxLogger.log(InfluxTable.root,-1,javaClass.simpleName,method,msg)
    }

    /**
     * The column is nullable, so existing rows need no default and hold null until they are
     * written.
     */
    private val SQL_addcolumn = "alter table map_point add checkpoint_angles varchar(20) null comment '停车检查离去角度(逗号分隔)'"

    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn)
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist= arrayListOf<String>()
        val table=tables["map_point"]
        if(table==null)
        {
            runLog("return table map_point not found")
            return
        }
        // The name check ignores case, so a column already present in any casing prevents a second
        // add.
        if(!table.columns.any { it.columnname.equals("checkpoint_angles",ignoreCase = true) })
        {
            runLog(SQL_addcolumn)
            ddllist.add(SQL_addcolumn)
        }
        // An empty list means the column already exists, so no statement is sent.
        if(ddllist.isNotEmpty())
        {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }
    private fun runLog(msg:Any?)=info("run",msg)
}
