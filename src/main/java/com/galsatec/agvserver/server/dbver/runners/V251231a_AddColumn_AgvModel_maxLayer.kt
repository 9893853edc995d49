/*
 * Patch runner that adds max_layer to agv_model once. run() checks the passed table info and skips
 * the ALTER if the column is already listed. Otherwise it runs ddl() and records the column in
 * that info, so later checks on the same map see it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V251231a_AddColumn_AgvModel_maxLayer : IPatchRunner {
    fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    /**
     * NOT NULL with default 5, so every existing agv_model row gets the value 5 when the column is
     * added.
     */
    override fun ddl(): List<String> = listOf(
        "alter table agv_model add max_layer tinyint unsigned not null default 5 comment '背篓数'"
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)
        // Without table info for agv_model, the patch only logs a warning and returns, running no
        // DDL.
        val table = tables["agv_model"] ?: run {
            _log("WARNING table `agv_model` not found")
            return
        }
        
        runCatching {
            // add the column only if it is not yet known in the table info
            if (table.columns.none { it.columnname?.equals("max_layer", ignoreCase = true) == true }) {
                ddl().forEach { 
                    jdbc.execute(it) 
                }
                table.columns.add(
                    ColumnInfo().apply {
                        this.tablename = table.tablename
                        this.columnname = "max_layer"
                    }
                )
            }
            // Logged both when the column was added and when it already existed.
            _log("SUCCESS checked/added column max_layer")
        }.onFailure { e ->
            _log("WARNING ${e.message}")
        }
    }
}
