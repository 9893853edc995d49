/*
 * Creates the agv_charge_audit table, but only when the caller's table map has no entry for it.
 * ddl() returns the same CREATE statement that run() executes. run() logs the full statement
 * through InfluxLogger before issuing it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 新建充电跨区审批记录表 agv_charge_audit。
 *
 * 每台 AGV 一行（robot_id 唯一），记录最近一次请求/审批充电与回场的时间。
 */
object V260629a_CreateTable_AgvChargeAudit : IPatchRunner {

    /**
     * The unique key on robot_id allows at most one row per robot, and all four timestamp columns
     * may be null.
     */
    val sqlCreateTable = """
            create table agv_charge_audit(
            id bigint unsigned not null auto_increment primary key comment '主键',
            robot_id varchar(32) not null comment 'AGV设备ID',
            request_charge_time datetime null comment '最近一次请求充电时间',
            approve_charge_time datetime null comment '最近一次审批充电时间',
            request_back_time datetime null comment '最近一次请求回场时间',
            approve_back_time datetime null comment '最近一次审批回场时间',
            unique key uk_robot (robot_id)
            ) comment '充电跨区审批'
        """.trimIndent()

    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(
            sqlCreateTable
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any) = info("run", msg)
        val t = "agv_charge_audit"
        // Whether the table exists is decided only by the "agv_charge_audit" key in the supplied
        // map. Nothing here catches an exception from the update, so a failed CREATE reaches the
        // caller.
        if (!tables.containsKey(t)) {
            _log(sqlCreateTable)
            jdbc.update(sqlCreateTable)
        }
    }

}
