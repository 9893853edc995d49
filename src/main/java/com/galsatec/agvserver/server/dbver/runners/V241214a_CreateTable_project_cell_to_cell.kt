/*
 * Creates the project_cell_to_cell table, which holds scene-scoped pairs of source and destination
 * cell names, as a one-time schema patch. ddl() exposes the CREATE statement, and run() applies
 * it. run() returns early when the shared tables map already holds the table. Otherwise it logs
 * the SQL, executes it, and registers the new table with its four columns in that map, so that
 * later runners see it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 起点库位到终点库位的兼容性配置
 */
object V241214a_CreateTable_project_cell_to_cell: IPatchRunner {
    /**
     * Each entry is written to InfluxTable.root and tagged with this object's simple class name,
     * which keeps it apart from other runners' entries.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }
    val sqlCreateTable = """
        create table if not exists project_cell_to_cell (
        itemid int unsigned not null auto_increment primary key,
        sceneid int unsigned not null default 0 comment '场景ID',
        src varchar(50) not null comment '起点库位',
        dst varchar(50) not null comment '终点库位'
        ) comment '起点与终点库位的兼容性配置';
    """.trimIndent()

    override fun ddl(): List<String> {
        return listOf(sqlCreateTable)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tbl = "project_cell_to_cell"
        // The lookup uses the exact lowercase table name, so a differently cased key would not
        // match and the CREATE would run anyway.
        if(tables.containsKey(tbl)) return
        runLog(sqlCreateTable)
        jdbc.update(sqlCreateTable)
        val tinfo = TableInfo()
        with(tinfo){
            tablename = tbl
            // This list must match the DDL columns in name and order: the string splits into four
            // ColumnInfo entries, itemid, sceneid, src and dst.
            columns = "itemid,sceneid,src,dst".split(',').map{ fld->
                ColumnInfo().also{
                    it.tablename = tbl
                    it.columnname = fld.trim()
                }
            }.toMutableList()
        }
        (tables as MutableMap<String, TableInfo>).put(tbl, tinfo)
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }
}
