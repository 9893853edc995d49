/*
 * Creates the project_goals table when the supplied table map has no entry for it, logging the
 * statement before running it. run decides from the tables map alone, so that map must reflect the
 * current schema. ddl exposes the same statement as a one-element list, and the other overrides
 * return the IPatchRunner defaults.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V231027a_CreateTable_ProjectGoals : IPatchRunner {
    /**
     * Sends msg to InfluxLogger under the root table, tagged with this object's simple class name
     * and the given method name.
     */
    private fun info(method:String,msg:Any?="called"){
        InfluxLogger.log(InfluxTable.root,-1,javaClass.simpleName,method,msg)
    }

    /**
     * The unique key on (sceneid, cellkey) allows at most one goal row per cell within a scene,
     * and if not exists lets the statement run again without error.
     */
    val sqlCreateTable="""
        create table if not exists project_goals(
        itemid int unsigned not null auto_increment primary key comment 'id',
        sceneid int unsigned not null comment '场景ＩＤ',
        cellkey varchar(20) not null comment '库位关键字',
        goalkey varchar(20) not null comment '目的地标识符',
        unique key(sceneid,cellkey)
        ) comment '作业目的地';
    """.trimIndent()

    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun ddl(): List<String> {
        return listOf(sqlCreateTable)
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tb="project_goals"
        if(!tables.containsKey(tb)){
            runLog(sqlCreateTable)
            jdbc.update(sqlCreateTable)
        }
    }
    private fun runLog(msg:Any?)=info("run",msg)
}
