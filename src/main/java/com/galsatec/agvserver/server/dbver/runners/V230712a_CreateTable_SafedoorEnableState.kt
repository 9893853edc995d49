/*
 * Creates safedoor_enable_state, keyed by door number. Each row holds an enable flag that defaults
 * to 1 and an update time that defaults to now(). run skips creation when the tables map already
 * contains the table. The statement's "if not exists" clause also guards creation when the map is
 * out of date.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
新建安全门启用状态表 safedoor_enable_state
 */
object V230712a_CreateTable_SafedoorEnableState : IPatchRunner {
    /**
     * doorno is smallint unsigned, so door numbers range from 0 to 65535, and the primary key
     * allows one row per door.
     */
    const val sqlCreateTable = "create table if not exists safedoor_enable_state(\n" +
        "doorno smallint unsigned not null primary key comment '安全门编号',\n" +
        "enableflag tinyint(1) not null default 1 comment '启用状态 1-启用 0-禁用',\n" +
        "updatetime datetime not null default now() comment '更新时间'\n" +
        ") comment '安全门启用状态'"

    override fun ddl(): List<String> {
        return listOf(sqlCreateTable)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The lookup uses the exact key safedoor_enable_state; a map keyed in another case would
        // miss it and fall through to the guarded create.
        if (!tables.containsKey("safedoor_enable_state")) {
            runLog(sqlCreateTable)
            jdbc.update(sqlCreateTable)
        }
    }

    private fun runLog(msg: Any) {
        info("run",msg)
    }

    // 以类名写入 influx 日志
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }
}
