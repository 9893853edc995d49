/*
 * Adds the integer columns picking_type and picking_direction to map_location, both NOT NULL with
 * default 0. ddl returns the two ALTER statements as a list. run first checks the supplied table
 * metadata and executes each ALTER only when that column is missing, matching names
 * case-insensitively, so a run on an already patched schema issues nothing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * map_location 表新增列 picking_type(拣货口类型:0-库内,1-拣货口A,2-拣货口B)、picking_direction(拣货口方向:0-双向,1-只入库,2-只出库)
 */
object V260206a_AddColumn_mapLocation : IPatchRunner {

    const val sqlAddColumnPickingType =
        "alter table map_location add picking_type int DEFAULT 0 NOT NULL COMMENT '拣货口类型:0-库内,1-拣货口A,2-拣货口B';"
    const val sqlAddColumnPickingDirection =
        "alter table map_location add picking_direction int DEFAULT 0 NOT NULL COMMENT '拣货口方向:0-双向,1-只入库,2-只出库';"

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(
        sqlAddColumnPickingType,
        sqlAddColumnPickingDirection
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = info("run", msg)

        // The return leaves run itself, so neither column is added when map_location is absent
        // from the metadata map.
        val table = tables["map_location"] ?: run {
            runLog("WARNING table `map_location` not found")
            return
        }
        // 仅在列不存在时添加（列名忽略大小写）
        if (table.columns.none { it.columnname?.equals("picking_type", ignoreCase = true) == true }) {
            runLog(sqlAddColumnPickingType)
            // An exception from this ALTER is not caught here, so run stops and the
            // picking_direction check below is never reached.
            jdbc.update(sqlAddColumnPickingType)
        }
        if (table.columns.none { it.columnname?.equals("picking_direction", ignoreCase = true) == true }) {
            runLog(sqlAddColumnPickingDirection)
            jdbc.update(sqlAddColumnPickingDirection)
        }
    }
}
