/*
 * Adds a caller column to task_queue, and only when no column of that name already exists, so a
 * repeated run leaves the table unchanged. ddl returns the same statement as plain text. run reads
 * the column metadata it is given, logs each queued statement to InfluxLogger, and then executes
 * the list in one JDBC batch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V230912a_AddColumn_TaskQueue_caller : IPatchRunner {
    /*
    * SQL: task_queue table, add column caller
    */
    private const val SQL_addcolumn_caller: String = "alter table task_queue add column caller varchar(20) not null default 'RCS' comment '下单来源系统'"

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn_caller)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val sqls = ArrayList<String>()
        val table = tables["task_queue"]
        if (table == null) {
            runLog("return table task_queue not found")
            return
        }
        // The name check ignores case, so a column reported as CALLER also counts as present.
        if (table.columns.none() { it.columnname.equals("caller", ignoreCase = true) }) {
            runLog(SQL_addcolumn_caller)
            sqls.add(SQL_addcolumn_caller)
        }
        // An empty list means the column already exists, so no batch is sent.
        if (sqls.isNotEmpty()) {
            jdbc.batchUpdate(*sqls.toTypedArray())
        }
    }

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }
}
