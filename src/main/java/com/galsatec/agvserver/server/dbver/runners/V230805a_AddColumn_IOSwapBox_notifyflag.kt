/*
 * Adds a notifyflag column to ioswap_box when it is missing. run finds the table in the TableInfo
 * map and checks its columns without regard to case. When the column is absent, run logs the ALTER
 * statement, queues it and sends the queue in one batchUpdate. When the table is absent, run logs
 * that and returns. ddl returns the same statement, and logging goes to InfluxLogger's root table.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

//出入库箱上游通知flag
object V230805a_AddColumn_IOSwapBox_notifyflag : IPatchRunner
{
    // msg defaults to "called". The entry is tagged with id -1, this object's simple class name
    // and the method name.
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

    // The default is 1, unlike boxflag's 0, so rows that already exist are set to 1 when the
    // column is added.
    const val SQL_notifyflag = "alter table ioswap_box add notifyflag tinyint(1) not null default 1 comment '是否上报rgs/wms 默认true'"

    override fun ddl(): List<String> {
        return listOf(SQL_notifyflag)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        //transform ioswap_box
        val ddlList = mutableListOf<String>()

        // The lambda's value is Unit, never null, so the elvis branch runs only when the
        // ioswap_box key is missing from the map.
        tables["ioswap_box"]?.let { table ->
            //001 add column
            if (table.columns.none{ it.columnname.equals("notifyflag", true) }) {
                runLog(SQL_notifyflag)
                ddlList.add(SQL_notifyflag)
            }
        } ?: let {
            runLog("return table ioswap_box not found")
            return
        }

        if (ddlList.isNotEmpty()) {
            // The list holds at most one statement here; the batch is skipped when the column
            // already exists.
            jdbc.batchUpdate(*ddlList.toTypedArray())
        }

    }
}
