/*
 * Adds the billflag and parkflag tinyint(1) columns to map_scene, both defaulting to 1. ddl()
 * lists both statements unconditionally, while run() checks the given table metadata and sends
 * only the missing columns as one JDBC batch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230413_AddColumn_MapScene_billflag_parkflag : IPatchRunner {
    private val SQL_addcolumn1 = "alter table map_scene add billflag tinyint(1) not null default 1 comment '是否接单'"
    private val SQL_addcolumn2 = "alter table map_scene add parkflag tinyint(1) not null default 1 comment '是否泊车'"
    override fun ddl(): List<String> {
        return listOf(
            SQL_addcolumn1,
            SQL_addcolumn2
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = mutableListOf<String>()

        // Elvis binds tighter than ==, so a missing map_scene entry gives false and the column is
        // queued. Column names match ignoring case.
        if(tables["map_scene"]?.columns?.any{it.columnname.equals("billflag", true) }?:false == false) {
            ddllist.add(SQL_addcolumn1)
        }

        if(tables["map_scene"]?.columns?.any{it.columnname.equals("parkflag", true) }?:false == false) {
            ddllist.add(SQL_addcolumn2)
        }

        if(ddllist.isNotEmpty()) {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }
}
