/*
 * Inserts one fixed row into agv_error_code; ddl returns the statement as text, and run executes
 * it and ignores the table map.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V240311a_AddData_AgvErrorCode:IPatchRunner{
    /**
     * INSERT IGNORE makes MySQL skip this row, not fail, if it collides with an existing unique or
     * primary key.
     */
    private val SQL_insert = """
        INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender) VALUES
        	 (90308,90,3,'车头朝向错误','08','AGV');
    """.trimIndent()

    override fun ddl(): List<String> {
        return listOf(SQL_insert)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        jdbc.batchUpdate(SQL_insert)
    }

}
