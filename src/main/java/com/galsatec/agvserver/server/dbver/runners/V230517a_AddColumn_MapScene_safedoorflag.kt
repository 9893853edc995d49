/*
 * Adds safedoorflag to map_scene with default 0, unlike the other map_scene flags here, which
 * default to 1.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230517a_AddColumn_MapScene_safedoorflag : IPatchRunner {
    private val SQL_addcolumn1 = "alter table map_scene add safedoorflag tinyint(1) not null default 0 comment '是否启用安全门'"
    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn1)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = mutableListOf<String>()
        // The alter is queued only when the map_scene metadata is missing or lacks the column.
        // Otherwise no statement is sent.
        if (tables["map_scene"]?.columns?.any { it.columnname.equals("safedoorflag", true) } != true) {
            ddllist.add(SQL_addcolumn1)
        }
        if (ddllist.isNotEmpty()) {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }
}
