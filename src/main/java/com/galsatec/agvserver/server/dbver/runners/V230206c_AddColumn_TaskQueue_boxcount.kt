/*
 * Adds the boxcount column to task_queue when the supplied table metadata lacks it, using the same
 * check as the bizflag runner.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230206c_AddColumn_TaskQueue_boxcount : IPatchRunner {
    /**
     * A tinyint unsigned holds 0 to 255, and existing rows get the default 0.
     */
    private val SQL_addcolumn_boxcount = "alter table task_queue add boxcount tinyint unsigned not null default 0 comment '运单料箱个数';"

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn_boxcount)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val t = tables["task_queue"]
        // A missing task_queue entry yields false, so the ALTER is still attempted.
        val exists = t?.columns?.any { it.columnname.equals("boxcount", ignoreCase = true) } ?: false
        if (!exists) {
            jdbc.update(SQL_addcolumn_boxcount)
        }
    }
}
