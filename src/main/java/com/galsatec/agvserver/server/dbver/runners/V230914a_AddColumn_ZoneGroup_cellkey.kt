/*
 * Adds a cellkey column to zonegroup, but only when it is absent, which makes the patch
 * idempotent. ddl gives the statement for listing. run checks the supplied column metadata, logs
 * the statement it queues, and sends it in one JDBC batch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V230914a_AddColumn_ZoneGroup_cellkey : IPatchRunner {
    /*
    * SQL: zonegroup table, add column cellkey
    */
    private const val SQL_addcolumn_cellkey: String = "alter table zonegroup add cellkey varchar(20) not null default '?' comment '库位关键词'"

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn_cellkey)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val sqls = ArrayList<String>()
        val table = tables["zonegroup"]
        if (table == null) {
            runLog("return table zonegroup not found")
            return
        }
        // Matching ignores case, so CELLKEY counts as the same column.
        if (table.columns.none() { it.columnname.equals("cellkey", ignoreCase = true) }) {
            runLog(SQL_addcolumn_cellkey)
            sqls.add(SQL_addcolumn_cellkey)
        }
        if (sqls.isNotEmpty()) {
            jdbc.batchUpdate(*sqls.toTypedArray())
        }
    }

    private fun info(method: String, msg: Any? = "called") {
        // Every message is tagged with this object's simple class name and the method label, under
        // InfluxTable.root.
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }
}
