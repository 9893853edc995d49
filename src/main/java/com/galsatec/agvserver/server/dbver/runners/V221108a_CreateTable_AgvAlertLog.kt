/*
 * Creates the agv_alert_log table, which records alerts per scene, task and robot with open and
 * close times. ddl returns the statement, and run executes it only when the table map lacks that
 * table.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V221108a_CreateTable_AgvAlertLog: IPatchRunner {
    override fun ddl(): List<String> {
        return listOf(SQL)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The key is matched exactly, so a differently cased name counts as absent; if not exists
        // keeps a repeat create harmless.
        if(!tables.containsKey("agv_alert_log")) {
            jdbc.update(SQL)
        }
    }

    /**
     * Descending primary key and createtime index, plus a composite index on robotid then errcode.
     */
    private const val SQL = """
create table if not exists agv_alert_log(
id bigint unsigned not null auto_increment comment 'id',
sceneid int unsigned not null default 0 comment '场景ID',
taskid int unsigned not null default 0 comment '运单号',
robotid int unsigned not null default 0 comment '机器人ID',
errcode int not null default 0 comment '错误代码',
chascmdno bigint not null default 0 comment '车体指令号',
liftcmdno bigint not null default 0 comment '抱叉指令号',
createtime datetime not null default now() comment '创建时间',
closetime datetime null comment '结束时间',
primary key(id desc), 
index(sceneid),
index(createtime desc),
index(robotid,errcode)
) comment 'AGV告警记录'"""
}
