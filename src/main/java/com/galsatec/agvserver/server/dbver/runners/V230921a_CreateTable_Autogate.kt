/*
 * Patch runner that creates the autogate table, holding each automatic gate's number, scene and
 * x/y position. run executes the statement only when the passed table map has no autogate entry.
 * ddl returns that same single statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 自动门点表
 */
object V230921a_CreateTable_Autogate:IPatchRunner {
    /**
     * double(6,3) keeps three decimals within six digits, so a coordinate is at most 999.999 in
     * magnitude. The unique index is on gateno alone, so a gate number cannot repeat even across
     * scenes.
     */
    val sqlCreateTable = """
        create table if not exists autogate(
        gateid int unsigned not null auto_increment primary key comment 'id',
        gateno smallint unsigned not null comment '自动门编号',
        sceneid int unsigned not null comment '场景ID',
        posx double(6,3) not null default 0 comment 'x坐标',
        posy double(6,3) not null default 0 comment 'y坐标',
        unique index(gateno)
        ) comment '自动门配置';
    """.trimIndent()
    private fun info(method:String,msg:Any?="called")= InfluxLogger.log(InfluxTable.root,-1,this::class.java.simpleName,method,msg)
    override fun ddl(): List<String> = listOf(sqlCreateTable)
    private fun runLog(msg:Any?) = info("run",msg)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The key check is exact, so it depends on the map holding the lowercase name.
        if(tables.containsKey("autogate").not()) {
            runLog(sqlCreateTable)
            jdbc.update(sqlCreateTable)
        }
    }
}
