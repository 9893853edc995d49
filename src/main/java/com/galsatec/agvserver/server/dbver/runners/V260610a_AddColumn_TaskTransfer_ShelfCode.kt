/*
 * Adds four columns to the task_transfer table, skipping any that the cached table metadata
 * already lists. run looks the table up in the supplied metadata map and, for each column, checks
 * the cached column names. It runs the ALTER only when the name is absent, then records the new
 * column in that same cached TableInfo so later checks see it. ddl returns the same four
 * statements regardless of current state, and failures are logged to Influx rather than rethrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260610a_AddColumn_TaskTransfer_ShelfCode : IPatchRunner {

    const val sqlAddShelfCode =
        "alter table task_transfer add shelf_code varchar(100) null comment '料车码'"

    /**
     * Because the column is not null with default 0, existing rows receive 0.
     */
    const val sqlAddShelfId =
        "alter table task_transfer add shelf_id int unsigned not null default 0 comment '货架ID'"

    const val sqlAddWithLift =
        "alter table task_transfer add with_lift int not null default 0 comment 'AGV是否随梯搬运'"

    const val sqlAddParentTaskId =
        "alter table task_transfer add parent_task_id int unsigned not null default 0 comment '父任务ID'"

    private fun info(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this.javaClass.simpleName, method, msg)

    override fun ddl(): List<String> {
        return listOf(
            sqlAddShelfCode,
            sqlAddShelfId,
            sqlAddWithLift,
            sqlAddParentTaskId
        )
    }

    private fun addColumnIfMissing(
        jdbc: JdbcTemplate,
        table: TableInfo,
        columnName: String,
        sql: String
    ) {
        // Names compare case-insensitively, and an entry whose name is null never matches, so it
        // cannot stop the add.
        val hasColumn = table.columns.any { it.columnname?.equals(columnName, ignoreCase = true) == true }
        if (!hasColumn) {
            jdbc.batchUpdate(sql)
            val colInfo = ColumnInfo()
            colInfo.tablename = table.tablename
            colInfo.columnname = columnName
            // Updating the shared metadata keeps it in step with the database, so a second call
            // for the same name in this pass does nothing.
            table.columns.add(colInfo)
        }
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["task_transfer"]
        if (table == null) {
            runLog("WARNING table `task_transfer` not found")
            return
        }
        // One runCatching wraps all four adds, so if one ALTER throws, the ones after it are
        // skipped and only the message is logged.
        runCatching {
            addColumnIfMissing(jdbc, table, "shelf_code", sqlAddShelfCode)
            addColumnIfMissing(jdbc, table, "shelf_id", sqlAddShelfId)
            addColumnIfMissing(jdbc, table, "with_lift", sqlAddWithLift)
            addColumnIfMissing(jdbc, table, "parent_task_id", sqlAddParentTaskId)
        }.onFailure { e ->
            runLog("WARNING ${e.message}")
        }
    }

    private fun runLog(msg: Any?) = info("run", msg)
}
