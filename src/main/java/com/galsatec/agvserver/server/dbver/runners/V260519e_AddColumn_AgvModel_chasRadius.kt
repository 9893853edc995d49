/*
 * Adds a chas_radius column to agv_model and seeds it from map_scene.safe_dist. ddl returns the
 * ALTER statement, and run adds the column again only when the cached column list lacks it. run
 * then copies scene values when both map_scene and agv_robot are in the tables map. Any exception
 * in run is logged, not rethrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * agv_model 增加 chas_radius（回转半径）。
 * 已运行实例：将 map_scene.safe_dist 同步到 AGV 型号。
 */
object V260519e_AddColumn_AgvModel_chasRadius : IPatchRunner {

    const val sqlAddChasRadius = "alter table agv_model add chas_radius double(8,3) not null default 1.0 comment 'AGV旋转半径，单位：米'"

    /**
     * Only rows still at the default 1.0 are overwritten, so a radius already set to another value
     * is kept. A null safe_dist never replaces the default.
     */
    private val sqlMigrateFromScene = """
update agv_model m join agv_robot r on m.model_id=r.model_id join map_scene s on r.scene_id=s.scene_id set m.chas_radius=s.safe_dist where m.chas_radius=1.0 and s.safe_dist is not null
        """.trim()

    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(sqlAddChasRadius)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any) = info("run", msg)

        val model = tables["agv_model"]
        if (model == null) {
            _log("WARNING table `agv_model` not found")
            return
        }
        // The add and the copy share one try, so if the add throws, the copy is skipped and only a
        // warning is logged.
        try {
            addColumnIfMissing(jdbc, model, "chas_radius", sqlAddChasRadius)
            if (tables["map_scene"] != null && tables["agv_robot"] != null) {
                _log("migrate chas_radius from map_scene.safe_dist")
                jdbc.update(sqlMigrateFromScene)
            }
        } catch (ex: Throwable) {
            _log("WARNING ${ex.message}")
        }
    }

    /**
     * Checks the cached columns case-insensitively. After the ALTER it appends a ColumnInfo
     * holding only the table and column names, so later lookups in the same map see the new
     * column.
     */
    private fun addColumnIfMissing(jdbc: JdbcTemplate, table: TableInfo, col: String, sql: String) {
        if (table.columns.any { it.columnname?.equals(col, true) == true }) return
        jdbc.batchUpdate(sql)
        table.columns.add(ColumnInfo().apply {
            tablename = table.tablename
            columnname = col
        })
    }
}
