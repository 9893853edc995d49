/*
 * Adds head and back radar-mode columns to map_path and fills existing paths from the radarmode of
 * their end points. The backfill runs only for a column this run actually created. run first reads
 * the table metadata and records which columns were absent, then adds them. Because the backfill
 * only follows a fresh add, a rerun does not overwrite values already set. Backfill failures are
 * logged and swallowed.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

@Suppress("SqlNoDataSourceInspection")
object V261109b_AddColumn_MapPath_RadarMode : IPatchRunner {

    private fun info(method: String, msg: Any = "called"){
        InfluxLogger.log(InfluxTable.root,-1,this::class.java.simpleName,method,msg)
    }

    private fun runLog(msg: Any){ info("run",msg) }

    const val COLUMN_HEAD = "head_radar_mode"
    const val COLUMN_BACK = "back_radar_mode"
    /**
     * New columns default to 1, and a row keeps that value until the backfill sets it, or
     * permanently if the backfill joins cannot match it.
     */
    const val sqlAddHeadRadarMode = "alter table map_path add column $COLUMN_HEAD tinyint not null default 1 comment '绿线避障模式: 0-关避障高速 1-开避障高速 97-开避障+StopArea 98-开避障低速 99-关避障低速'"
    const val sqlAddBackRadarMode = "alter table map_path add column $COLUMN_BACK tinyint not null default 1 comment '红线避障模式: 0-关避障高速 1-开避障高速 97-开避障+StopArea 98-开避障低速 99-关避障低速'"

    override fun ddl(): List<String> = listOf(sqlAddHeadRadarMode, sqlAddBackRadarMode)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Without map_path metadata, nothing is added or backfilled.
        val table = tables["map_path"] ?: run {
            runLog("WARNING table `map_path` not found")
            return
        }
        // This check runs before the adds because it is the only record of whether the column
        // existed beforehand. The comparison ignores case, and a null column name never matches.
        val headMissing = table.columns.none { it.columnname?.equals(COLUMN_HEAD, true) == true }
        val backMissing = table.columns.none { it.columnname?.equals(COLUMN_BACK, true) == true }
        DbverPatchService.addColumnIfMissing(jdbc, table, COLUMN_HEAD, sqlAddHeadRadarMode)
        DbverPatchService.addColumnIfMissing(jdbc, table, COLUMN_BACK, sqlAddBackRadarMode)
        // Backfill existing rows from point radarmode, only for columns that were just added.
        if (headMissing) runBackfill(jdbc, COLUMN_HEAD, "dst_id")
        // The back column takes src_id as its goal, so s joins on the destination point and g on
        // the source point.
        if (backMissing) runBackfill(jdbc, COLUMN_BACK, "src_id")
    }

    private fun backfill(jdbc: JdbcTemplate, column: String, goalIdColumn: String): Int {
        val points = """
            select point_id as pid, radarmode from map_point
            union all
            select location_id as pid, radarmode from map_location
        """.trimIndent()
        // The goal column names the point whose mode is copied, and the other column names the
        // opposite end. For example, with dst_id as the goal, s joins on src_id and g joins on
        // dst_id.
        val otherIdColumn = if (goalIdColumn == "src_id") "dst_id" else "src_id"
        // Inner joins leave a path at its default if either end is missing from the points union.
        // Examples: s=98 and g=0 gives 99; s=1 and g=98 gives 98; s=1 and g=97 gives 97.
        val sql = """
            update map_path p
            join ($points) s on s.pid = p.$otherIdColumn
            join ($points) g on g.pid = p.$goalIdColumn
            set p.$column = case
                when s.radarmode in (98, 99) or g.radarmode in (98, 99)
                    then case when g.radarmode in (0, 99) then 99 else 98 end
                else g.radarmode
            end
        """.trimIndent()
        return jdbc.update(sql)
    }

    /**
     * On success, logs the number of updated rows.
     */
    private fun runBackfill(jdbc: JdbcTemplate, column: String, goalIdColumn: String) {
        runCatching { backfill(jdbc, column, goalIdColumn) }.fold(
            onSuccess = { runLog("backfill $column rows=$it") },
            onFailure = { runLog("WARNING backfill $column failed: ${it.message}") }
        )
    }
}
