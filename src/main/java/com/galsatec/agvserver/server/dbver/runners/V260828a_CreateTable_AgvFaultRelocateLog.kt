/*
 * Creates the fault-vehicle relocation log table as a schema patch. run looks the table up in the
 * supplied map and, only when it is missing, logs the statement and then executes it. ddl returns
 * the same single statement without executing it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * V260828a - 新建故障车移位操作日志表 agv_fault_relocate_log
 *
 * 记录每次移位操作的改前/改后点位（pos_x / pos_y / chas_orientation）、车体状态
 * （chas_state）与抱叉状态（lift_state），以及操作者、客户端 IP 与操作时间，
 * 按机器人+时间建索引。改前、改后字段均允许为 null。
 */
object V260828a_CreateTable_AgvFaultRelocateLog: IPatchRunner
{
    // Being one constant, ddl and run always share the exact statement text. The composite index
    // leads with robot_id, so queries that filter on robot alone can also use it.
    const val sqlCreateTable = """create table agv_fault_relocate_log(
id bigint unsigned not null auto_increment primary key comment '主键',
robot_id bigint unsigned not null comment 'AGV ID',
robot_name varchar(64) null comment 'AGV 名称',
before_pos_x double null comment '改前 X',
before_pos_y double null comment '改前 Y',
before_chas_orientation double null comment '改前角度',
before_chas_state char(2) null comment '改前车体状态',
before_lift_state char(2) null comment '改前抱叉状态',
after_pos_x double null comment '改后 X',
after_pos_y double null comment '改后 Y',
after_chas_orientation double null comment '改后角度',
after_chas_state char(2) null comment '改后车体状态',
after_lift_state char(2) null comment '改后抱叉状态',
operator varchar(64) null comment '操作者',
client_ip varchar(64) null comment '客户端 IP',
remark varchar(255) null comment '备注',
create_time datetime not null default current_timestamp comment '操作时间',
key idx_robot_time (robot_id, create_time)
) comment '故障车移位操作日志'"""

    private fun info(method: String, msg: Any?="called")
    {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(sqlCreateTable)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>)
    {
        // Lookup is by exact key, so the map must use this lowercase name. If the table is already
        // present, nothing is logged or executed.
        if (!tables.containsKey("agv_fault_relocate_log"))
        {
            runLog(sqlCreateTable)
            // Exceptions from update are not caught here and reach the caller.
            jdbc.update(sqlCreateTable)
        }
    }

    // Every entry is tagged with method "run", and the message is the SQL text.
    private fun runLog(msg: Any?) = info("run", msg)
}
