/*
 * Adds the wms_task_id, empty_flag and box_spec columns to task_transfer, skipping any column that
 * the passed-in table metadata already lists. run finds task_transfer in the tables map, then
 * calls addColumnIfMissing for each column in a fixed order. Each added column is also appended to
 * that TableInfo, so later checks see it. ddl returns the same three statements. Errors are logged
 * and not rethrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260611a_AddColumn_TaskTransfer_WmsTaskId : IPatchRunner {
    /**
     * Writes to InfluxTable.root with -1 and this object's simple class name as the source.
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    const val sqlAddWmsTaskId = "alter table task_transfer add wms_task_id varchar(50) null comment 'wms任务ID'"
    const val sqlAddEmptyFlag = "alter table task_transfer add empty_flag tinyint(1) not null default 0 comment '是否空料车'"
    const val sqlAddBoxSpec = "alter table task_transfer add box_spec varchar(50) null default 0 comment '料车规格'"

    override fun ddl(): List<String> {
        return listOf(
            sqlAddWmsTaskId,
            sqlAddEmptyFlag,
            sqlAddBoxSpec,
        )
    }

    /**
     * The name match ignores case, so an existing "WMS_TASK_ID" counts as present. After the ALTER
     * runs, a ColumnInfo with only the table and column names is added so the in-memory metadata
     * matches the schema.
     */
    private fun addColumnIfMissing(jdbc: JdbcTemplate, table: TableInfo, columnName: String, sql: String) {
        val exists = table.columns.any { it.columnname.equals(columnName, ignoreCase = true) }
        if (!exists) {
            jdbc.batchUpdate(sql)
            table.columns.add(ColumnInfo().apply {
                tablename = table.tablename
                columnname = columnName
            })
        }
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // With no task_transfer entry, it logs a warning and returns before any statement runs.
        val table = tables["task_transfer"] ?: run {
            logRun("WARNING table `task_transfer` not found")
            return
        }

        // An exception stops the remaining additions and is only logged. Columns added before it
        // stay in the table.
        runCatching {
            addColumnIfMissing(jdbc, table, "wms_task_id", sqlAddWmsTaskId)
            addColumnIfMissing(jdbc, table, "empty_flag", sqlAddEmptyFlag)
            addColumnIfMissing(jdbc, table, "box_spec", sqlAddBoxSpec)
        }.onFailure {
            logRun("WARNING ${it.message}")
        }
    }

    private fun logRun(msg: Any?) = log("run", msg)
}
