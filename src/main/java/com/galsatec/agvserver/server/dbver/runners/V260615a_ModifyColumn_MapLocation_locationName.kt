/*
 * Widens map_location.location_name to varchar(100) not null. run reads the column from the tables
 * snapshot, skips when the table is missing or the column already allows 100 or more characters,
 * and otherwise executes the alter statement. A failed alter is logged and swallowed; only on
 * success is the snapshot's charmaxlen set to 100, so later checks see the new width.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260615a_ModifyColumn_MapLocation_locationName : IPatchRunner {

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(sqlModifyLocationName)

    const val sqlModifyLocationName = "alter table map_location modify column location_name varchar(100) not null comment '工作区名称'"

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val mapLocation = tables["map_location"]
        if (mapLocation == null) {
            runLog("WARNING table `map_location` not found")
            return
        }
        val column = mapLocation.columns.firstOrNull { it.columnname.equals("location_name", ignoreCase = true) }
        if (column != null && column.charmaxlen >= 100) {
            runLog("skip location_name already varchar(100)")
            return
        }
        runCatching {
            runLog(sqlModifyLocationName)
            jdbc.update(sqlModifyLocationName)
        }.onFailure { e ->
            runLog("WARNING ${e.message}")
            // Returning here leaves the snapshot unchanged, so charmaxlen keeps its old width.
            return
        }
        column?.charmaxlen = 100
    }

    private fun runLog(msg: Any?) {
        this.info("run", msg)
    }
}
