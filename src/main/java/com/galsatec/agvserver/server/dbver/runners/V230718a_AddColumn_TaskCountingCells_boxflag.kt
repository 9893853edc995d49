/*
 * Adds a boxflag column to task_counting_cells when it is missing. run looks the table up in the
 * supplied TableInfo map and checks its columns without regard to case. When the column is absent,
 * run logs the ALTER statement, queues it and sends the queue in one batchUpdate. When the table
 * is absent, run logs that and returns without changing anything. ddl returns the same statement,
 * and logging goes through InfluxLogger.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

//盘点时有无箱子
object V230718a_AddColumn_TaskCountingCells_boxflag : IPatchRunner
{
    // Logs to the root Influx table with id -1, tagged with this object's simple class name and
    // the given method name; msg defaults to "called".
    private fun info(method:String, msg:Any?="called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }

    // This override and the next two only delegate to the IPatchRunner defaults.
    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    override fun existscolumn(
        jdbc: JdbcTemplate,
        dbname: String,
        tablename: String,
        columnname: String
    ): Boolean {

        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    // Rows that already exist get 0, because the column is not null with default 0.
    const val SQL_boxflag = "alter table task_counting_cells add boxflag tinyint(1) not null default 0 comment '有无箱子'"

    override fun ddl(): List<String> {
        return listOf(SQL_boxflag)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        //transform task_counting_cells
        val ddlList = mutableListOf<String>()

        // The lambda ends in an if without else, so it yields Unit, not null, and the elvis branch
        // runs only when the map has no task_counting_cells entry.
        tables["task_counting_cells"]?.let { table ->
            //001 add column
            if (table.columns.none{ it.columnname.equals("boxflag", true) }) {
                runLog(SQL_boxflag)
                ddlList.add(SQL_boxflag)
            }
        } ?: let {
            runLog("return table task_counting_cells not found")
            return
        }

        if (ddlList.isNotEmpty()) {
            jdbc.batchUpdate(*ddlList.toTypedArray())
        }
    }
}
