/*
 * Adds a radarmode column to map_point and map_location where each table exists but lacks it, then
 * fills the map_location column from radarflag. run checks the supplied table metadata, logs each
 * needed statement to Influx and executes them as one JDBC batch; ddl lists all three statements
 * regardless of schema.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240115a_AddColumn_MapPoint_RadarMode : IPatchRunner {
    private val SQL_addcolumn1 = "alter table map_point add radarmode tinyint unsigned not null default 1 comment '雷达模式 0-关避障高速 1-开避障高速\u300098-开避障低速 99-关避障低速'"
    private val SQL_addcolumn20 = "alter table map_location add radarmode tinyint unsigned not null default 1 comment '雷达模式 0-关避障高速 1-开避障高速\u300098-开避障低速 99-关避障低速'"
    /**
     * Must follow SQL_addcolumn20 in the batch and needs an existing radarflag column; map_point
     * rows just get the default 1.
     */
    private val SQL_addcolumn21 = "update map_location set radarmode=radarflag"

    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    override fun existscolumn(
        jdbc: JdbcTemplate,
        dbname: String,
        tablename: String,
        columnname: String
    ): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn1, SQL_addcolumn20, SQL_addcolumn21)
    }

    override fun run(
        jdbc: JdbcTemplate,
        tables: Map<String, TableInfo>,
    ) {
        val ddllist = mutableListOf<String>()
        // 为map_point增加radarmode 字段
        tables["map_point"]?.let {
            // Case-insensitive match, so a column named RadarMode counts as present.
            if (!it.columns.any { col -> "radarmode".equals(col.columnname, true) }) {
                runLog(SQL_addcolumn1)
                ddllist.add(SQL_addcolumn1)
            }
        }
        // 为map_location增加radarmode字段
        tables["map_location"]?.let {
            // An existing column skips the radarflag copy too, so a rerun never overwrites
            // radarmode values.
            if (!it.columns.any { col -> "radarmode".equals(col.columnname, true) }) {
                runLog(SQL_addcolumn20)
                ddllist.add(SQL_addcolumn20)
                runLog(SQL_addcolumn21)
                ddllist.add(SQL_addcolumn21)
            }
        }
        // Both tables already patched leaves the list empty, so no database call is made.
        if (ddllist.isNotEmpty()) {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }

    /**
     * A null method becomes an empty method tag.
     */
    private fun info(method: String?, msg: Any? = "called") {
        InfluxLogger.log(
            table = InfluxTable.root,
            robotid = -1,
            classtag = javaClass.simpleName,
            methodtag = method.orEmpty(),
            msg = msg
        )
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }
}
