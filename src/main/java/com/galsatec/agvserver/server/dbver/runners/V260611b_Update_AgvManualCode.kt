/*
 * Deletes user_manual_code rows for the chas-forward and chas-backward commands, then rewrites the
 * sample_code and remark of those two commands in agv_manual_code. run sends all three ddl
 * statements as one JDBC batch, in list order. It does not consult the tables map, so the
 * statements run on every call. Exceptions are logged and swallowed.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260611b_Update_AgvManualCode : IPatchRunner {
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    /**
     * Each LIKE pattern matches the bare command and any longer cmd_code with that prefix, such as
     * 'chas-forward2'.
     */
    val sqlDelUserCode = "delete from user_manual_code where cmd_code like 'chas-forward%' or cmd_code like 'chas-backward%'"

    /**
     * The sample puts four positional values first, then the optional stop= and curve= keys. Curve
     * entries are separated by semicolons.
     */
    val sqlUpdateForward =
        "update agv_manual_code set sample_code='chas-forward 10.0 11.0 1.0 1 stop=0.5 curve=P0(0,0),C0(1,1),C1(2,2),P1(3,3);P0(3,3),C0(4,4),C1(5,5),P1(6,6)', remark='chas-forward <double 目的x坐标,米> <double 目的y坐标,米> <double 最大速度,米> <int,避障模式,0/1> stop=<停止区距离，可选，默认0.5米> curve=<分号分隔的曲线列表，可选>' where cmd_code='chas-forward'"

    val sqlUpdateBackward =
        "update agv_manual_code set sample_code='chas-backward 10.0 11.0 1.0 1 stop=0.5 curve=P0(0,0),C0(1,1),C1(2,2),P1(3,3);P0(3,3),C0(4,4),C1(5,5),P1(6,6)', remark='chas-backward <double 目的x坐标,米> <double 目的y坐标,米> <double 最大速度,米> <int,避障模式,0/1> stop=<停止区距离，可选，默认0.5米> curve=<分号分隔的曲线列表，可选>' where cmd_code='chas-backward'"

    override fun ddl(): List<String> {
        return listOf(
            sqlDelUserCode,
            sqlUpdateForward,
            sqlUpdateBackward,
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        runCatching {
            // The list is spread into batchUpdate's vararg, so the delete runs before both
            // updates.
            jdbc.batchUpdate(*ddl().toTypedArray())
        }.onFailure {
            logRun("WARNING ${it.message}")
        }
    }

    private fun logRun(msg: Any?) = log("run", msg)
}
