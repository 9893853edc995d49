/*
 * Adds the bizflag int column, default 0, to task_queue; ddl() exposes the statement, and run()
 * executes it only when the supplied table metadata lacks that column.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230202a_AddColumn_TaskQueue_bizflag : IPatchRunner {
    private val SQL_addcolumn_bizflag = "alter table task_queue add column bizflag int not null default 0 comment '业务类型'"

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn_bizflag)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val t = tables["task_queue"]
        // Column names compare case-insensitively, and a null table entry counts as no column.
        val exists = t?.columns?.any { it.columnname.equals("bizflag", ignoreCase = true) } ?: false
        if (!exists) {
            jdbc.update(SQL_addcolumn_bizflag)
        }
    }
}
