/*
 * Adds the head_radar_length and back_radar_length columns to map_path when they are missing. run
 * looks up the cached map_path TableInfo, then passes each column name with its ALTER statement to
 * runToAddColumn, which checks the cached column list, runs the ALTER and records the new column
 * in that TableInfo. Failures are logged as warnings, not thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V241123a_AddColumn_MapPath_RadarLength : IPatchRunner {

    fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    //--------------------------------------------------------------------------

    override fun ddl(): List<String> {
        return listOf(sqlHeadRadarLength, sqlBackRadarLength)
    }

    //--------------------------------------------------------------------------

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The lookup uses the exact key "map_path"; if it is absent, nothing is altered and run
        // returns after one warning.
        val table = tables["map_path"]
        if (table==null) {
            this.runLog("WARNING table `map_path` not found")
            return
        }
        arrayOf(
            "head_radar_length" to sqlHeadRadarLength,
            "back_radar_length" to sqlBackRadarLength,
        ).forEach { (col, sql) ->
            this.runToAddColumn(table, jdbc, col, sql)
        }
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    const val sqlHeadRadarLength : String = "alter table map_path add column `head_radar_length` double(6,3) NOT NULL DEFAULT 0 COMMENT '绿线雷达避障距离'"

    /**
     * double(6,3) allows 6 digits with 3 after the point, so values span -999.999 to 999.999; NOT
     * NULL DEFAULT 0 gives existing rows 0.
     */
    const val sqlBackRadarLength : String = "alter table map_path add column `back_radar_length` double(6,3) NOT NULL DEFAULT 0 COMMENT '绿线雷达避障距离'"

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    private fun runLog(msg: Any?) {
        log("run", msg)
    }

    private fun runToAddColumn(table: TableInfo, jdbc: JdbcTemplate, col: String, sql: String) {
        // Names are compared ignoring case, and a null name never matches, so an existing
        // HEAD_RADAR_LENGTH counts as present and no ALTER is issued.
        if (table.columns.none { it.columnname?.equals(col,true) == true }) {
            runCatching {
                jdbc.batchUpdate(sql)
                // The ColumnInfo is added only after the ALTER succeeds, which keeps the shared
                // TableInfo in step with the database for later checks.
                table.columns.add(ColumnInfo().apply {
                    this.tablename=table.tablename
                    this.columnname=col
                })
            }.onFailure {e->
                this.runLog("WARNING ${e.message}")
            }
        }
    }
}
