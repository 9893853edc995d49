/*
 * Adds a nullable datetime column, bindtime, to task_queue. run looks up task_queue in the map it
 * is given and queues the alter only if no existing column matches bindtime, ignoring case. If the
 * column already exists or the table is missing, no statement runs. A queued statement is sent as
 * a single batch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**任务队列表 增加字段[bindtime]AGV任务绑定时间*/
object V240302a_AddColumn_TaskQueue_bindtime: IPatchRunner {

    private const val SQL_addcolumn1 = """alter table task_queue add bindtime datetime null comment 'AGV任务绑定时间'"""

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(SQL_addcolumn1)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = mutableListOf<String>()
        tables["task_queue"]?.also { table ->

            if (!table.columns.any { it.columnname.equals("bindtime", ignoreCase = true) }) {
                logRun(SQL_addcolumn1); ddllist.add(SQL_addcolumn1)
            }
        }
        // Nothing is sent when the column check queued no statement.
        if (ddllist.isNotEmpty())
            jdbc.batchUpdate(*ddllist.toTypedArray())

    }

    private fun logRun(msg: Any?) = info("run", msg)
}
