/*
 * Adds a versionno column to map_scene when it is missing. ddl() returns the ALTER statement, and
 * run() issues it only after checking the provided table metadata, so a second run does nothing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

//map_scene:map_scene,
//增加字段 `versionno`;
object V221210a_AddColumn_MapScene_versionno : IPatchRunner {
    //版本号
    private val SQL_addcolumn_versionno = "alter table map_scene add column `versionno` int NOT NULL DEFAULT 1 COMMENT '版本号'"


    /**
     * Returns the statement unconditionally; the existence check lives only in run().
     */
    override fun ddl(): List<String> {
        return listOf( SQL_addcolumn_versionno);
    }
    /**
     * Logs under InfluxTable.root with this object's simple class name as the source.
     */
    private fun info(method :String,msg:Any? = "called"){
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }
    private fun runLog(msg:Any?){
        info("run",msg)
    }
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table:TableInfo? = tables["map_scene"]
        // A missing map_scene entry ends the patch after logging, without touching the database.
        if(table == null){
            runLog("return table map_scene not found")
            return
        }


        // The case-insensitive match means "VERSIONNO" also counts as present. Existing rows
        // receive 1 from the DEFAULT once the column is added.
        val fVersionNotExists = table.columns.none { x->x.columnname.equals("versionno",true)}
        if(fVersionNotExists){
            runLog(SQL_addcolumn_versionno)
            jdbc.update(SQL_addcolumn_versionno)
        }
    }
}
