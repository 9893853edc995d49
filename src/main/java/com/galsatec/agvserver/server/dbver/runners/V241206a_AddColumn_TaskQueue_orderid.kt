/*
 * Adds an orderid column to task_queue unless the cached table info already lists it. run finds
 * the task_queue TableInfo, then runToAddColumn checks the column list, executes the ALTER and
 * appends a ColumnInfo for the new column. The column is bigint unsigned, not null, default 0, so
 * existing rows read 0; errors become logged warnings.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V241206a_AddColumn_TaskQueue_orderid : IPatchRunner {

    fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    //--------------------------------------------------------------------------

    override fun ddl(): List<String> {
        return listOf(sql_orderid)
    }

    //--------------------------------------------------------------------------

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // A missing task_queue entry stops the patch after one warning, with no SQL run.
        val table = tables["task_queue"]
        if (table==null) {
            this.runLog("WARNING table `task_queue` not found")
            return
        }
        // Each pair is the column name checked against the cache and the statement that creates
        // that column.
        arrayOf(
            "orderid" to sql_orderid,
        ).forEach { (col, sql) ->
            this.runToAddColumn(table, jdbc, col, sql)
        }
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    const val sql_orderid : String = "alter table task_queue add orderid bigint unsigned not null default 0 comment '外部订单ＩＤ'"

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    private fun runLog(msg: Any?) {
        log("run", msg)
    }

    private fun runToAddColumn(table: TableInfo, jdbc: JdbcTemplate, col: String, sql: String) {
        // The check is case-insensitive and skips columns whose name is null, so ORDERID already
        // present means no ALTER.
        if (table.columns.none { it.columnname?.equals(col,true) == true }) {
            runCatching {
                // If the ALTER throws, the ColumnInfo add below is skipped and onFailure logs the
                // message instead.
                jdbc.batchUpdate(sql)
                // Recording the column in the shared TableInfo means a second call with the same
                // name finds it and does nothing.
                table.columns.add(ColumnInfo().apply {
                    this.tablename=table.tablename
                    this.columnname=col
                })
            }.onFailure {e->
                this.runLog("WARNING ${e.message}")
            }
        }
    }
}
