/*
 * Creates the charging_poles_enabling table, keyed by an unsigned locid with an enabledflag
 * defaulting to 1, only when the table map has no entry under that name.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240428a_CreateTable_ChargingPolesEnabling : IPatchRunner {
    const val sqlCreateTable = "create table charging_poles_enabling(\n" +
            "locid int unsigned not null primary key comment '充电桩ID',\n" +
            "enabledflag tinyint(1) not null default 1 comment '启用标记'\n" +
            ") comment '动态启用/关闭充电桩';"

    override fun ddl(): List<String> {
        return listOf<String>(sqlCreateTable)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // contains checks the map's keys by exact string, so the check relies on the map using
        // this lowercase table name.
        if (!tables.contains("charging_poles_enabling")) {
            run_log(sqlCreateTable)
            // a single update suffices because at most one statement applies.
            jdbc.update(sqlCreateTable)
        }
    }

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(
            InfluxTable.root,
            -1, this::class.java.simpleName,
            method, msg
        )
    }

    private fun run_log(msg: Any?) = info("run", msg)
}
