/*
 * Moves the vda_enabled, vda_manufacturer and vda_version values from agv_robot onto agv_model,
 * then drops those columns from agv_robot. ddl contributes nothing, so all the work happens in run
 * through the JdbcTemplate. run returns early if agv_robot is missing or lacks vda_enabled. It
 * also returns early if agv_model lacks vda_enabled or the copy throws, so columns are dropped
 * only after the values have been copied. The shared tables map is updated as each column is
 * dropped.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 将 agv_robot 上的 vda_* 列迁到 agv_model 后删除。
 *
 * 已存在 vda_* 的库会先迁移到 agv_model 再 DROP。
 */
object V260519d_RemoveAgvRobotVdaColumns : IPatchRunner {

    /**
     * Groups robots by model_id and takes the max of each column. For example, robots with
     * vda_enabled 0 and 1 give their model 1, and a null version becomes 'V2.0.0'.
     */
    private val sqlMigrateVdaToModel = """
update agv_model m join (select model_id, max(vda_enabled) as vda_enabled, max(vda_manufacturer) as vda_manufacturer, max(vda_version) as vda_version from agv_robot group by model_id) r on m.model_id=r.model_id set m.vda_enabled=r.vda_enabled, m.vda_manufacturer=r.vda_manufacturer, m.vda_version=coalesce(r.vda_version,'V2.0.0')
        """.trim()

    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = emptyList()

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any) = info("run", msg)

        val robot = tables["agv_robot"]
        if (robot == null) {
            _log("WARNING table `agv_robot` not found")
            return
        }
        // A case-insensitive match on vda_enabled alone decides whether agv_robot still carries
        // the vda columns.
        val hasVda = robot.columns.any { it.columnname?.equals("vda_enabled", true) == true }
        if (!hasVda) {
            _log("SKIP agv_robot has no vda columns")
            return
        }

        val model = tables["agv_model"]
        // Migration runs only when agv_model already has vda_enabled. A failed migration is logged
        // and the drops are skipped, so robot vda values are kept.
        if (model != null && model.columns.any { it.columnname?.equals("vda_enabled", true) == true }) {
            try {
                _log("migrate vda from agv_robot to agv_model")
                jdbc.update(sqlMigrateVdaToModel)
            } catch (ex: Throwable) {
                _log("WARNING migrate failed: ${ex.message}")
                return
            }
        } else {
            _log("SKIP agv_model has no vda_enabled column, agv_robot vda columns kept")
            return
        }

        for (col in listOf("vda_enabled", "vda_manufacturer", "vda_version")) {
            // Skips a column that is already absent, so rerunning the patch issues no drop for it.
            if (robot.columns.none { it.columnname?.equals(col, true) == true }) continue
            try {
                _log("drop agv_robot.$col")
                jdbc.update("alter table agv_robot drop column $col")
                // Keeps the cached TableInfo in step with the database, so later checks against
                // the same map see the column gone.
                robot.columns.removeIf { it.columnname?.equals(col, true) == true }
            } catch (ex: Throwable) {
                // A failed drop is logged and the loop goes on to the next column.
                _log("WARNING drop $col failed: ${ex.message}")
            }
        }
    }
}
