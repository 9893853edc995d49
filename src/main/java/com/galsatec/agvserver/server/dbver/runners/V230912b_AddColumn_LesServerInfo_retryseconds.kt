/*
 * Adds retryseconds to les_server_info only if the table exists and lacks that column, which makes
 * a second run do nothing. run checks the table metadata map and logs the statement it queues. It
 * then sends the statement through a single batchUpdate.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V230912b_AddColumn_LesServerInfo_retryseconds : IPatchRunner {
    /*
    * SQL: les_server_info table, add column retryseconds
    */
    private const val SQL_addcolumn_retrySeconds: String = "alter table les_server_info add column retryseconds smallint unsigned not null default 60 comment '重发请求间隔秒数'"

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn_retrySeconds)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val sqls = ArrayList<String>()
        val table = tables["les_server_info"]
        // If the table is missing, the run only logs the fact and returns without error.
        if (table == null) {
            runLog("return table les_server_info not found")
            return
        }
        if (table.columns.none() { it.columnname.equals("retryseconds", ignoreCase = true) }) {
            runLog(SQL_addcolumn_retrySeconds)
            sqls.add(SQL_addcolumn_retrySeconds)
        }
        if (sqls.isNotEmpty()) {
            // The list holds one statement at most, and the spread turns it into batchUpdate's
            // vararg of SQL strings.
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
