/*
 * Creates agv_action_log, which stores one row per robot, task and action string with its creation
 * time. run issues the create only when the tables map has no agv_action_log entry. "if not
 * exists" also guards the statement itself. Unlike the runners that wrap their SQL in runCatching,
 * a failed create propagates to the caller.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260924a_CreateTable_AgvActionLog : IPatchRunner {
    private fun info(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    /**
     * The unique key lets a given action be recorded only once per robot and task. task_id
     * defaults to 0 when no waybill is given. create_time is indexed for queries by time.
     */
    const val sqlCreateTable = """create table if not exists agv_action_log(
id bigint unsigned not null auto_increment primary key comment '主键',
robot_id bigint unsigned not null comment 'AGV ID',
task_id bigint unsigned not null default 0 comment '运单ID',
action varchar(128) not null comment '事实标识（调用方组合，如 notify#taken#itemid=123）',
create_time datetime not null default current_timestamp comment '记录时刻',
unique key uk_agv_action_log_robot_task_action(robot_id, task_id, action),
key idx_agv_action_log_create_time(create_time)
) comment '可编排调度器动作事实流水'"""
    override fun ddl(): List<String> = listOf(sqlCreateTable)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        if (!tables.containsKey("agv_action_log")) {
            // The full create statement is logged before it is executed.
            info("run", sqlCreateTable)
            jdbc.update(sqlCreateTable)
        }
    }
}
