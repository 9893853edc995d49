/*
 * Adds the appendflag, completeflag and versionno columns to task_queue. ddl() lists the three
 * ALTER statements, while run() issues each one only when the column is absent from the supplied
 * table metadata. This makes repeat runs harmless. Each statement is logged to Influx just before
 * it executes.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

//task_queue,
//增加字段 `completeflag`,
//增加字段 `appendflag`,
//增加字段 `versionno`;
object V221203a_AddColumn_TaskQueue_versionno : IPatchRunner {
    private val SQL_addcolumn_appendflag = "alter table task_queue add column `appendflag` tinyint(1) NOT NULL DEFAULT '0' COMMENT '是否允许追加料箱'"
    /**
     * DEFAULT '1' fills every existing row with 1, whereas appendflag above fills them with 0.
     */
    private val SQL_addcolumn_completeflag = "alter table task_queue add column `completeflag` tinyint(1) NOT NULL DEFAULT '1' COMMENT '是否已经下单完毕（不再追加）'"

    //版本号
    private val SQL_addcolumn_versionno = "alter table task_queue add column `versionno` int NOT NULL DEFAULT '0' COMMENT '版本号'"


    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn_appendflag, SQL_addcolumn_completeflag, SQL_addcolumn_versionno);
    }
    /**
     * Writes to InfluxTable.root, tagged with this object's simple class name and the given method
     * name.
     */
    private fun info(method :String,msg:Any? = "called"){
        InfluxLogger.log(InfluxTable.root, -1,  this::class.java.simpleName, method, msg)
    }
    private fun runLog(msg:Any?){
        info("run",msg)
    }
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table:TableInfo? = tables["task_queue"]
        // If task_queue is absent from the metadata map, the patch adds nothing and only logs the
        // early return.
        if(table == null){
            runLog("return table task_queue not found")
            return
        }
        // Names are compared case-insensitively, so a column reported as "AppendFlag" counts as
        // present. The column list is the snapshot passed in, taken before any ALTER here.
        val fAppendflagNotExists = table.columns.none { x->x.columnname.equals("appendflag",true)}
        if(fAppendflagNotExists){
            runLog(SQL_addcolumn_appendflag)
            // jdbc.update throws on a failed ALTER, so any later column additions in this run are
            // skipped.
            jdbc.update(SQL_addcolumn_appendflag)
        }


        val fCompleteflagNotExists = table.columns.none { x->x.columnname.equals("completeflag",true)}
        if(fCompleteflagNotExists){
            runLog(SQL_addcolumn_completeflag)
            jdbc.update(SQL_addcolumn_completeflag)
        }


        val fVersionNotExists = table.columns.none { x->x.columnname.equals("versionno",true)}
        if(fVersionNotExists){
            runLog(SQL_addcolumn_versionno)
            jdbc.update(SQL_addcolumn_versionno)
        }
    }
}
