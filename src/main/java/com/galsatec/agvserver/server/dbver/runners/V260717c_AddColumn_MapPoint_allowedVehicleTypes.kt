/*
 * Adds the nullable allowed_vehicle_types column to map_point as a one-off schema patch. ddl()
 * exposes the ALTER statement, and run() hands that same statement to
 * DbverPatchService.addColumnIfMissing along with the column name and the map_point metadata.
 * Problems are written to the Influx log and are not thrown out of run().
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * map_point 新增 allowed_vehicle_types 字段。
 * 记录该地码允许哪些车型进入，为空表示无限制。
 */
object V260717c_AddColumn_MapPoint_allowedVehicleTypes : IPatchRunner {

    const val sqlAddColumn1 = "alter table map_point add column allowed_vehicle_types varchar(100) default null comment '兼容车型ID，逗号分隔，空表示无限制。对应 agv_model.model_id'"

    override fun ddl() = listOf(
        sqlAddColumn1
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["map_point"]
        // If map_point is missing from the supplied metadata, the patch logs a warning and returns
        // without sending anything to the database.
        if (table == null) {
            runLog("WARNING table `map_point` not found")
            return
        }

        // Any exception from addColumnIfMissing is caught here and only its message is logged, so
        // run() still returns normally.
        runCatching {
            DbverPatchService.addColumnIfMissing(
                jdbc = jdbc,
                table = table,
                columnName = "allowed_vehicle_types",
                sql = sqlAddColumn1
            )
        }.onFailure {
            runLog("WARNING ${it.message}")
        }
    }

    // util
    private fun runLog(msg: Any?) {
        info("run", msg)
    }
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }
}
