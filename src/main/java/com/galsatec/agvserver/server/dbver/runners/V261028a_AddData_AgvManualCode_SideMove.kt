/*
 * Adds two agv_manual_code rows, side-forward and side-backward. Each row carries a sample
 * command, a remark describing the positional arguments and the optional stop= and curve=
 * settings, and order number 31 or 32. run executes the single insert and logs any failure as a
 * warning.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V261028a_AddData_AgvManualCode_SideMove : IPatchRunner {
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root,-1, this::class.java.simpleName, method, msg)
    }
    /**
     * INSERT IGNORE skips rows that would violate a unique key instead of raising an error, so a
     * repeated run leaves already present rows as they are.
     */
    const val sqlAddData="INSERT IGNORE INTO agv_manual_code (cmd_code,cmd_name,sample_code,remark,order_no) VALUES\n" +
            "\t ('side-forward','侧向前移','side-forward 10.0 11.0 1.0 1 stop=0.5 curve=P0(0,0),C0(1,1),C1(2,2),P1(3,3);P0(3,3),C0(4,4),C1(5,5),P1(6,6)','side-forward <double 目的x坐标,米> <double 目的y坐标,米> <double 最大速度,米> <int,避障模式,0/1> stop=<停止区距离，可选，默认0.5米> curve=<分号分隔的曲线列表，可选>',31),\n" +
            "\t ('side-backward','侧向后移','side-backward 10.0 9.0 1.0 1 stop=0.5 curve=P0(0,0),C0(1,1),C1(2,2),P1(3,3);P0(3,3),C0(4,4),C1(5,5),P1(6,6)','side-backward <double 目的x坐标,米> <double 目的y坐标,米> <double 最大速度,米> <int,避障模式,0/1> stop=<停止区距离，可选，默认0.5米> curve=<分号分隔的曲线列表，可选>',32);\n"




    override fun ddl() = listOf(sqlAddData)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val stms = listOf(sqlAddData)
        for (sql in stms) {
            // Errors are caught and logged, so run returns normally even when the insert fails.
            runCatching { jdbc.execute(sql) }.onFailure {
                log("run", "WARNING ${it.message}")
            }
        }




    }

}
