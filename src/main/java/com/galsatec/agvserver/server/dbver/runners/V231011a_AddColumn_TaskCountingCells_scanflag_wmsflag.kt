/*
 * Patch runner that adds two flag columns, scanflag and wmsflag, to task_counting_cells; both are
 * tinyint defaulting to 0. run reads the table's known columns and queues an ALTER only for each
 * column not yet present. It then sends the queued statements together in one JDBC batch. ddl
 * lists both statements whatever is missing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 扫描标记
 * 上报WMS标记
 */
object V231011a_AddColumn_TaskCountingCells_scanflag_wmsflag: IPatchRunner{
    private const val SQL_addcolumn_scanflag = "alter table task_counting_cells add scanflag tinyint(1) not null default 0 comment '扫描标记'"
    private const val SQL_addcolumn_wmsflag = "alter table task_counting_cells add wmsflag tinyint(1) not null default 0 comment '上报WMS标记'"

    private fun info(method:String,msg:Any?="called")= InfluxLogger.log(InfluxTable.root,-1,this::class.java.simpleName,method,msg)
    override fun ddl(): List<String> = listOf(SQL_addcolumn_scanflag,SQL_addcolumn_wmsflag)
    private fun runLog(msg:Any?) = info("run",msg)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = ArrayList<String>()
        // The elvis with run and return leaves the whole method when the table is not in the map,
        // so nothing is altered.
        val table = tables["task_counting_cells"]?:run{
            runLog("return table task_counting_cells not found")
            return
        }
        // Names compare case-insensitively, so an existing SCANFLAG column counts as present.
        if(table.columns.none { "scanflag".equals(it.columnname,true) }) {
            runLog(SQL_addcolumn_scanflag)
            ddllist += SQL_addcolumn_scanflag
        }
        if (table.columns.none { "wmsflag".equals(it.columnname,true) }){
            runLog(SQL_addcolumn_wmsflag)
            ddllist += SQL_addcolumn_wmsflag
        }
        // An empty list means nothing to do. If scanflag exists but wmsflag does not, the batch
        // holds just the wmsflag statement.
        if(ddllist.isNotEmpty()) {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }
}
