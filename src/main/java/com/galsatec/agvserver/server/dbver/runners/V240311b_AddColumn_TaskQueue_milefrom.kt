/*
 * Adds the milefrom and mileto columns to task_queue, each a double defaulting to 0. ddl lists
 * both statements unconditionally. run checks the table metadata it is given and executes only the
 * statements whose column is still absent, logging each one it queues.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240311b_AddColumn_TaskQueue_milefrom:IPatchRunner{
    private val SQL_addcolumn1 = """
        alter table task_queue add milefrom double(12,3) not null default 0 comment '开始里程'
    """.trimIndent()
    private val SQL_addcolumn2 = """
        alter table task_queue add mileto double(12,3) not null default 0 comment '结束里程'
    """.trimIndent()

    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn1,SQL_addcolumn2)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) {
            info("run", msg)
        }
        // Without metadata for task_queue the patch does nothing, so a missing table is skipped
        // rather than failing.
        val table = tables["task_queue"]?:return
        val ddllist = ArrayList<String>()
        // Column names are compared ignoring case, so an existing MILEFROM also counts as present.
        if(table.columns.none{it.columnname.equals("milefrom",true)}){
            ddllist.add(SQL_addcolumn1)
            runLog(SQL_addcolumn1)
        }
        if(table.columns.none{it.columnname.equals("mileto",true)}){
            ddllist.add(SQL_addcolumn2)
            runLog(SQL_addcolumn2)
        }
        if(ddllist.isNotEmpty()) jdbc.batchUpdate(*ddllist.toTypedArray())
    }

}
