/*
 * Creates the project_area table when the shared table map has no entry for it, then records the
 * new table and its eight column names in that map. ddl() hands back the same constant statement
 * as text without running it, and run() logs it to Influx and then executes it. The map acts as a
 * schema snapshot that runners read and extend, so whether the statement runs depends only on the
 * map's keys.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 建立库区绑定机器人白名单表
 * create-table
 * 【domain】project_area
 */
object V240617a_CreateTable_ProjectArea : IPatchRunner {
    /**
     * Logs to the root Influx table, passing -1 and this object's simple class name; msg defaults
     * to "called".
     */
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        val sql = sqlCreateTable

        return listOf(
            sql
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val sql = sqlCreateTable
        val tbl = "project_area"

        // The check reads only the map, never the database, so a second run against the same map
        // does nothing.
        if (!tables.containsKey(tbl)) {
            // Logged before executing, so the statement appears in the log even when the update
            // throws.
            logRun(sql)
            jdbc.update(sql)
            val info = TableInfo()
            info.tablename = tbl

            // These names must match the columns in sqlCreateTable, because later runners look up
            // columns by name in this list.
            val colSchemaStr = "areaid,sceneid,areaname,x0,x1,y0,y1,allowlist"
            info.columns = colSchemaStr.split(',').map {
                ColumnInfo().apply {
                    tablename = tbl
                    columnname = it.trim()
                }
            }.toMutableList()

            (tables as MutableMap<String, TableInfo>)[tbl] = info
        }
    }

    private fun logRun(msg: Any) {
        info("run", msg)
    }

    /**
     * double(8,3) holds up to 8 digits with 3 after the point, for example 99999.999, and
     * allowlist is the only nullable column.
     */
    const val sqlCreateTable =
        "create table project_area (\n" +
                "areaid int unsigned not null auto_increment primary key comment '库区ID',\n" +
                "sceneid int unsigned not null default 0 comment '场景ID',\n" +
                "areaname varchar(20) not null comment '库区名称',\n" +
                "x0 double(8,3) not null default 0 comment 'x轴左坐标',\n" +
                "x1 double(8,3) not null default 0 comment 'x轴右坐标',\n" +
                "y0 double(8,3) not null default 0 comment 'y轴底坐标',\n" +
                "y1 double(8,3) not null default 0 comment 'y轴顶坐标',\n" +
                "allowlist varchar(100) null comment '机器人白名单'\n" +
                ") comment '库区绑定机器人白名单'"
}
