/*
 * Adds the boxcode and wmstaskid columns to agv_alert_log, skipping any that already exist. run
 * reads the column list from the supplied TableInfo map and collects only the statements for
 * missing columns. It then sends them in one batch, so a table that already has one of the columns
 * gets only the other.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V231130_AddColumn_AgvAlertLog_boxcode_wmstaskid : IPatchRunner {
    private fun info(method:String,msg:Any?="called"){
        InfluxLogger.log(InfluxTable.root,-1,javaClass.simpleName,method,msg)
    }

    private val SQL_addcolumn_boxcode = "alter table agv_alert_log add boxcode varchar(30) null comment '料箱码'"
    /**
     * wmstaskid is not null with default 0, so existing rows receive 0 when the column is added.
     */
    private val SQL_addcolumn_wmstaskid = "alter table agv_alert_log add wmstaskid bigint unsigned not null default 0 comment 'wms任务id'"

    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn_boxcode,SQL_addcolumn_wmstaskid)
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist= arrayListOf<String>()
        val table=tables["agv_alert_log"]
        // Without the table there is nothing to alter, so the patch logs and returns without
        // touching the database.
        if(table==null)
        {
            runLog("return table agv_alert_log not found")
            return
        }
        // Column names compare case-insensitively, so a column named BoxCode also counts as
        // present.
        if(!table.columns.any { it.columnname.equals("boxcode",ignoreCase = true) })
        {
            runLog(SQL_addcolumn_boxcode)
            ddllist.add(SQL_addcolumn_boxcode)
        }
        if(!table.columns.any { it.columnname.equals("wmstaskid",ignoreCase = true) })
        {
            runLog(SQL_addcolumn_wmstaskid)
            ddllist.add(SQL_addcolumn_wmstaskid)
        }
        // When both columns are already present, the list stays empty and no batch is sent.
        if(ddllist.isNotEmpty())
        {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }
    private fun runLog(msg:Any?)=info("run",msg)
}
