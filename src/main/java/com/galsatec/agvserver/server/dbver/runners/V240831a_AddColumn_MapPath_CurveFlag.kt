/*
 * Adds five columns to `map_path`: a curve flag and the x/y of two control points. `run` finds
 * `map_path` in the supplied table map, or logs a warning and stops. It then passes each column
 * name with its ALTER statement to `toAddColumn`. `toAddColumn` skips columns already listed, runs
 * the statement, and records the new column in the in-memory list. A failure is logged rather than
 * thrown, so later columns are still tried.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240831a_AddColumn_MapPath_CurveFlag : IPatchRunner {
    /**
     * In MySQL, double(6,3) keeps three decimals and six digits in total, so coordinates range
     * from -999.999 to 999.999.
     */
    const val sql_curveflag = "alter table map_path add column `curveflag` tinyint(1) NOT NULL DEFAULT 0 COMMENT '是否曲线'"
    const val sql_c0x = "alter table map_path add column `c0x` double(6,3) NOT NULL DEFAULT 0.0 COMMENT '控制点0的ｘ坐标'"
    const val sql_c0y = "alter table map_path add column `c0y` double(6,3) NOT NULL DEFAULT 0.0 COMMENT '控制点0的y坐标'"
    const val sql_c1x = "alter table map_path add column `c1x` double(6,3) NOT NULL DEFAULT 0.0 COMMENT '控制点1的ｘ坐标'"
    const val sql_c1y = "alter table map_path add column `c1y` double(6,3) NOT NULL DEFAULT 0.0 COMMENT '控制点1的y坐标'"

    override fun ddl(): List<String> =
        listOf(
            sql_curveflag,
            sql_c0x, sql_c0y, sql_c1x, sql_c1y
        )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["map_path"] ?: return runLog("WARNING table `map_path` not found")

        // 判断数据库实际情况
        listOf(
            "curveflag" to sql_curveflag,
            "c0x" to sql_c0x,
            "c0y" to sql_c0y,
            "c1x" to sql_c1x,
            "c1y" to sql_c1y,
        ).forEach { (_col, _sql) ->
            toAddColumn(table, jdbc, _col, _sql)
        }
    }

    private fun V240831a_AddColumn_MapPath_CurveFlag.toAddColumn(
        table: TableInfo,
        jdbc: JdbcTemplate,
        col: String,
        sql: String
    ) {
        // Names are compared without regard to case, so an existing `C0X` counts as present, and a
        // column whose name is null never matches.
        if (!table.columns.any { it.columnname?.equals(col, ignoreCase = true) == true }) {
            runCatching {
                jdbc.batchUpdate(sql)
                // This line is reached only after the ALTER succeeded, and it keeps the caller's
                // `TableInfo` consistent with the database for any later check in the same run.
                table.columns.add(ColumnInfo().apply {
                    tablename = table.tablename
                    columnname = col
                })
            }.onFailure {
                // Only the message is logged, so a failed ALTER leaves the column absent without
                // stopping the run.
                runLog("WARNING ${it.message}")
            }
        }
    }


    /**
     * Every entry goes to the root Influx table, with the object's simple class name as its
     * source.
     */
    fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
