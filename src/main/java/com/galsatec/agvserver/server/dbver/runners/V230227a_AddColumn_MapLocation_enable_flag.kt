/*
 * Adds an enable_flag column to map_location only when the table snapshot passed to run() lacks
 * it. ddl() always returns the same ALTER statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/**
 * map_location表增加启用标记字段
 */
object V230227a_AddColumn_MapLocation_enable_flag : IPatchRunner {
    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    /**
     * Existing rows take the default 1, so every location stays enabled after the column is added.
     */
    private val SQL_addcolumn =
        "alter table map_location add enable_flag tinyint(1) not null default 1 comment '是否启用 1-启用 0-禁用'"

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Names compare case-insensitively; a missing map_location entry or columns list counts as
        // absent, so the ALTER still runs.
        val exists = tables["map_location"]?.columns?.any { it.columnname.equals("enable_flag", true) } ?: false
        if (!exists) {
            jdbc.update(SQL_addcolumn)
        }
    }

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }
}
