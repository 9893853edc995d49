/*
 * Redefines the box code column as varchar(50) in ioswap_box, agv_alert_log, rgs_notify_log and
 * task_batch_picking, where it is named box_code, leaving only agv_alert_log nullable. run() picks
 * a statement for each of those tables found in the table map, logs it and sends the chosen set as
 * one JdbcTemplate batch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240417a_ModifyColumn_IOSwapBox_boxcode : IPatchRunner {
    private val SQL1 =
        "alter table ioswap_box modify boxcode varchar(50) not null comment '料箱码'"
    private val SQL2 =
        "alter table agv_alert_log modify boxcode varchar(50) null comment '料箱码'"
    private val SQL3 =
        "alter table rgs_notify_log modify boxcode varchar(50) not null comment '料箱码'"
    private val SQL4 =
        "alter table task_batch_picking modify box_code varchar(50) not null comment '料箱码'"

    override fun ddl(): List<String> {
        return listOf<String>(SQL1, SQL2, SQL3, SQL4)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = mutableListOf<String>()
        // only the table's presence is checked, not its current column definition, so every run
        // re-sends the modify for each existing table.
        tables["ioswap_box"]?.let {
            run_log(SQL1)
            ddllist.add(SQL1)
        }
        tables["agv_alert_log"]?.let {
            run_log(SQL2)
            ddllist.add(SQL2)
        }
        tables["rgs_notify_log"]?.let {
            run_log(SQL3)
            ddllist.add(SQL3)
        }
        tables["task_batch_picking"]?.let {
            run_log(SQL4)
            ddllist.add(SQL4)
        }
        if (ddllist.isNotEmpty()) {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }

    /**
     * unlike the other runners' info, this one is public, so code outside this object can log
     * under its class name.
     */
    fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(
            InfluxTable.root,
            -1, this::class.java.simpleName,
            method, msg
        )
    }

    private fun run_log(msg: Any?) = info("run", msg)
}
