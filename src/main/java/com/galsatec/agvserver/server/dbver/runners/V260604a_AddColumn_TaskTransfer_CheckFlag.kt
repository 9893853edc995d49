/*
 * Adds the check_flag column to task_transfer once. run looks the table up in the supplied schema
 * map and skips the change when the column is already listed. Otherwise it issues the ALTER and
 * records the new column in that shared map, so later checks in the same pass see it. A missing
 * table or a failed statement only logs a warning.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * task_transfer 增加 check_flag 字段：是否校验料车码（默认 0）
 */
object V260604a_AddColumn_TaskTransfer_CheckFlag : IPatchRunner {
    private fun info(method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    const val sqlAddCheckFlag = "alter table task_transfer add check_flag tinyint(1) not null default 0 comment '是否校验料车码'"

    override fun ddl() = listOf(sqlAddCheckFlag)

    private fun addColumnIfMissing(jdbc: JdbcTemplate, table: TableInfo, columnName: String, sql: String) {
        // The name match ignores case, and a null columnname never matches.
        if (table.columns.any { it.columnname?.equals(columnName, ignoreCase = true) == true }) return
        jdbc.batchUpdate(sql)
        // The shared TableInfo changes only after batchUpdate returns, because an exception from
        // the ALTER skips this step.
        table.columns.add(ColumnInfo().apply {
            tablename = table.tablename
            this.columnname = columnName
        })
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["task_transfer"] ?: run {
            info("run", "WARNING table `task_transfer` not found")
            return
        }

        runCatching {
            addColumnIfMissing(jdbc, table, "check_flag", sqlAddCheckFlag)
        }.onFailure { info("run", "WARNING ${it.message}") }
    }
}
