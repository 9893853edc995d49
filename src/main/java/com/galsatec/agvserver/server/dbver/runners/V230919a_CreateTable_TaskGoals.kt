/*
 * Patch runner that creates the task_goals table, which maps a scene and storage-cell key to a
 * goal key. It runs only when the supplied table map lacks task_goals. ddl returns the same single
 * statement that run executes, and run logs the SQL to Influx before issuing it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 作业目的地
 */
object V230919a_CreateTable_TaskGoals:IPatchRunner {
    /**
     * The unique key on (sceneid, cellkey) allows one goal per cell within a scene, while the same
     * cellkey may repeat in other scenes.
     */
    val sqlCreateTable = """
        create table if not exists task_goals(
        itemid int unsigned not null auto_increment primary key comment 'id',
        sceneid int unsigned not null comment '场景ＩＤ',
        cellkey varchar(20) not null comment '库位关键字',
        goalkey varchar(20) not null comment '目的地标识符',
        unique key(sceneid,cellkey)
        ) comment '作业目的地';
    """.trimIndent()
    /**
     * Writes to the root Influx table, with the object's simple class name as the source.
     */
    private fun info(method:String,msg:Any?="called")= InfluxLogger.log(InfluxTable.root,-1,this::class.java.simpleName,method,msg)
    override fun ddl(): List<String> = listOf(sqlCreateTable)
    private fun runLog(msg:Any?) = info("run",msg)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Map lookup is by exact key, and the statement's if not exists also guards a rerun.
        if(tables.containsKey("task_goals")) return
        runLog(sqlCreateTable)
        jdbc.update(sqlCreateTable)
    }

}
