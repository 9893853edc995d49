/*
 * Adds charflag to map_scene with default 1, skipping it when the supplied metadata already lists
 * the column.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230414_AddColumn_MapScene_charflag : IPatchRunner {
    private val SQL_addcolumn1 = "alter table map_scene add charflag tinyint(1) not null default 1 comment '允许自动充电'"
    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn1)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = mutableListOf<String>()
        // != true treats both a missing map_scene entry (null) and an absent column (false) as
        // needing the alter.
        if (tables["map_scene"]?.columns?.any { it.columnname.equals("charflag", true) } != true) {
            ddllist.add(SQL_addcolumn1)
        }
        if (ddllist.isNotEmpty()) {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }
}
