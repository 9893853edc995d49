/*
 * Creates the project_dualdepth table, which holds per-scene dual-depth cell rectangles with a box
 * limit and an AGV allow list. The flow matches the other create-table runners. ddl() returns the
 * statement, while run() skips the work if the shared tables map already lists the table.
 * Otherwise run() executes the statement and adds a TableInfo describing all eight columns to that
 * map.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 双深库位配置表
 */
object V241214b_CreateTable_project_dualdepth: IPatchRunner {
    /**
     * Logs to InfluxTable.root under this object's simple class name.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }
    /**
     * Under MySQL's double(8,3), each coordinate holds at most five integer digits and three
     * decimals, up to 99999.999. maxbox is a tinyint unsigned, so it ranges from 0 to 255 and
     * defaults to 4. allowlist defaults to an empty string, never NULL.
     */
    val sqlCreateTable = """
        CREATE TABLE if not exists `project_dualdepth` (
          `itemid` int unsigned NOT NULL AUTO_INCREMENT COMMENT 'ID',
          `sceneid` int unsigned NOT NULL DEFAULT '0' COMMENT '场景ID',
          `x0` double(8,3) NOT NULL DEFAULT '0.000',
          `x1` double(8,3) NOT NULL DEFAULT '0.000',
          `y0` double(8,3) NOT NULL DEFAULT '0.000',
          `y1` double(8,3) NOT NULL DEFAULT '0.000',
          `maxbox` tinyint unsigned NOT NULL DEFAULT '4' COMMENT '最大料箱数',
          `allowlist` varchar(100) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT '' COMMENT 'AGV白名单',
          PRIMARY KEY (`itemid`)
        ) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='双深库位配置'
    """.trimIndent()

    override fun ddl(): List<String> {
        return listOf(sqlCreateTable)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tbl = "project_dualdepth"
        // If the table is already known, nothing is logged, executed or registered.
        if(tables.containsKey(tbl)) return
        runLog(sqlCreateTable)
        jdbc.update(sqlCreateTable)
        val tinfo = TableInfo()
        with(tinfo){
            tablename = tbl
            // These eight names mirror the DDL columns in order. trim() guards against spaces left
            // around the commas.
            columns = "itemid,sceneid,x0,x1,y0,y1,maxbox,allowlist".split(',').map{ fld->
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
