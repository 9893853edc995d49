/*
 * Adds a nullable allowed_vehicle_types column to map_location and map_path, skipping a table that
 * already has the column or is absent from the supplied metadata. run checks each table
 * separately, logs the SQL and then executes it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260519c_AddColumn_allowedVehicleTypes : IPatchRunner {

    const val sqlAddColumnMapLocation = "alter table map_location add column allowed_vehicle_types varchar(100) default null comment '兼容车型ID，逗号分隔，空表示无限制。对应 agv_model.model_id'"
    const val sqlAddColumnMapPath     = "alter table map_path add column allowed_vehicle_types varchar(100) default null comment '兼容车型ID，逗号分隔，空表示无限制。对应 agv_model.model_id'"

    override fun ddl(): List<String> = listOf(sqlAddColumnMapLocation, sqlAddColumnMapPath)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = info("run", msg)

        // The let block ends in an if statement and yields Unit, so the elvis warning fires only
        // when the table lookup returns null, not when the column already exists.
        tables["map_location"]?.let { table ->
            if (table.columns.none { it.columnname?.equals("allowed_vehicle_types", ignoreCase = true) == true }) {
                // Logged before executing, so the statement is recorded even if update throws.
                runLog(sqlAddColumnMapLocation)
                jdbc.update(sqlAddColumnMapLocation)
            }
        } ?: runLog("WARNING table `map_location` not found")

        tables["map_path"]?.let { table ->
            if (table.columns.none { it.columnname?.equals("allowed_vehicle_types", ignoreCase = true) == true }) {
                runLog(sqlAddColumnMapPath)
                jdbc.update(sqlAddColumnMapPath)
            }
        } ?: runLog("WARNING table `map_path` not found")
    }

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }
}
