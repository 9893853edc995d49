/*
 * Adds the nullable datetime columns taketime and freetime to ioswap_box. run checks each name on
 * its own against the existing columns, ignoring case, and queues only the ones that are missing.
 * For example, a table that already has taketime gets only the freetime alter. All queued
 * statements go out in one batch, taketime first.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**料箱取放货时的时间*/
object V240302b_AddColumn_IOSwapBox_taketime_freetime: IPatchRunner {

    private const val SQL_addcolumn1 = """alter table ioswap_box add taketime datetime null comment '取箱时间'"""
    private const val SQL_addcolumn2 = """alter table ioswap_box add freetime datetime null comment '放箱时间'"""

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(SQL_addcolumn1, SQL_addcolumn2)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = mutableListOf<String>()
        tables["ioswap_box"]?.also { table ->

            if (!table.columns.any { it.columnname.equals("taketime", ignoreCase = true) }) {
                logRun(SQL_addcolumn1); ddllist.add(SQL_addcolumn1)
            }

            if (!table.columns.any { it.columnname.equals("freetime", ignoreCase = true) }) {
                logRun(SQL_addcolumn2); ddllist.add(SQL_addcolumn2)
            }
        }
        // An empty list means both columns already exist or ioswap_box is absent, so no batch call
        // is made.
        if (ddllist.isNotEmpty())
            jdbc.batchUpdate(*ddllist.toTypedArray())

    }

    private fun logRun(msg: Any?) = info("run", msg)
}
