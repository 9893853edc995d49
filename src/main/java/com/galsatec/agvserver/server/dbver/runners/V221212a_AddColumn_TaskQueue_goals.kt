/*
 * Adds a nullable goals varchar(100) column to task_queue if it is not already there. ddl()
 * exposes the ALTER text, and run() executes it only after checking the supplied metadata.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

//task_queue,
//增加字段 `goals` varchar(100) NULL COMMENT '目标作业区',;
object V221212a_AddColumn_TaskQueue_goals : IPatchRunner {
    //目标作业区
    private val SQL_addcolumn_goals = "alter table task_queue add column `goals` varchar(100) NULL COMMENT '目标作业区'"


    /**
     * Returns the ALTER regardless of whether the column exists; run() does the checking.
     */
    override fun ddl(): List<String> {
        return listOf( SQL_addcolumn_goals);
    }
    /**
     * Sends log entries to InfluxTable.root, tagged with this object's simple class name.
     */
    private fun info(method :String,msg:Any? = "called"){
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }
    private fun runLog(msg:Any?){
        info("run",msg)
    }
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table:TableInfo? = tables["task_queue"]
        // With no task_queue metadata, the patch logs and stops without running any SQL.
        if(table == null){
            runLog("return table task_queue not found")
            return
        }


        // The column-name match ignores case. Because the column is NULL-able with no default,
        // existing rows get NULL.
        val fGoalsNotExists = table.columns.none { x->x.columnname.equals("goals",true)}
        if(fGoalsNotExists){
            runLog(SQL_addcolumn_goals)
            jdbc.update(SQL_addcolumn_goals)
        }
    }
}
