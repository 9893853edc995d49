/*
 * Rewrites `sample_code` and `remark` for the `agv_manual_code` rows whose `cmd_code` is
 * `chas-forward` or `chas-backward`, adding a `curve=` argument to the documented syntax. A curve
 * is given by four points P0, C0, C1 and P1, and several curves are joined with ';'. `run` returns
 * with a warning when the table is absent, and otherwise sends both updates in one batch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240905a_UpdateData_AgvManualCode : IPatchRunner {
    /**
     * In the sample, the first curve ends at (3,3) and the second starts there, showing how
     * chained curves share an endpoint.
     */
    const val sql_forward = """update agv_manual_code set 
        sample_code='chas-forward 10.0 11.0 1.0 1 curve=P0(0,0),C0(1,1),C1(2,2),P1(3,3);P0(3,3),C0(4,4),C1(5,5),P1(6,6)',
        remark='chas-forward <double 目的x坐标,米> <double 目的y坐标,米> <double 最大速度,米> <int,避障模式,0/1> curve=<;分隔的曲线列表，曲线由P0,C0,C1,P1定义>'
        where cmd_code='chas-forward';"""
    const val sql_backward="""update agv_manual_code set 
        sample_code='chas-backward 10.0 11.0 1.0 1 curve=P0(0,0),C0(1,1),C1(2,2),P1(3,3);P0(3,3),C0(4,4),C1(5,5),P1(6,6)',
        remark='chas-backward <double 目的x坐标,米> <double 目的y坐标,米> <double 最大速度,米> <int,避障模式,0/1> curve=<;分隔的曲线列表，曲线由P0,C0,C1,P1定义>'
        where cmd_code='chas-backward';"""

    override fun ddl():List<String> =
        listOf(sql_forward,sql_backward)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["agv_manual_code"] ?: return runLog("WARNING table `agv_manual_code` not found")

        // Both statements set fixed values, so running them again gives the same rows. A missing
        // `cmd_code` just updates zero rows. Unlike the column patches, an error here is not
        // caught.
        jdbc.batchUpdate(sql_forward,sql_backward)
    }


    fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
