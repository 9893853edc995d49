/*
 * Adds two idle-charging settings to map_scene: seconds idle before auto-charging (default 60) and
 * the minimum percentage to charge when idle (default 20). run() queues only the ALTERs whose
 * column is missing from the tables snapshot and sends them as one batch, while ddl() returns both
 * unconditionally.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 空闲多少秒后自动充电
 * 空闲充电至少充多少%
 */
object V230323a_AddColumn_MapScene_autochargingseconds : IPatchRunner {
    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    private val SQL_addcolumn1 =
        "alter table map_scene add autochargingseconds int unsigned not null default 60 comment '空闲多少秒后自动充电'"
    private val SQL_addcolumn2 =
        "alter table map_scene add idle_charge_percentage tinyint unsigned not null default 20 comment '空闲充电至少充多少%'"

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn1, SQL_addcolumn2)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Columns are checked independently, so a partly applied earlier run adds only what is
        // missing; e.g. if autochargingseconds already exists, only SQL_addcolumn2 is queued.
        val ddllist = mutableListOf<String>()
        val exists1 = tables["map_scene"]?.columns?.any { it.columnname.equals("autochargingseconds", true) } ?: false
        if (!exists1) {
            ddllist.add(SQL_addcolumn1)
        }
        val exists2 =
            tables["map_scene"]?.columns?.any { it.columnname.equals("idle_charge_percentage", true) } ?: false
        if (!exists2) {
            ddllist.add(SQL_addcolumn2)
        }
        // When both columns already exist the list stays empty and no statement is sent.
        if (ddllist.isNotEmpty())
            jdbc.batchUpdate(*ddllist.toTypedArray())
    }

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }
}
