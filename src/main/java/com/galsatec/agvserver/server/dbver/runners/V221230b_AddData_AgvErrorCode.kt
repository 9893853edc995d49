/*
 * Inserts the AGV error code row 90306 into agv_error_code, unconditionally on every run call.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V221230b_AddData_AgvErrorCode : IPatchRunner {
    /**
     * insert ignore drops a row that collides with an existing unique key instead of failing the
     * run.
     */
    private val SQL_addrows=
"""
insert ignore INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender) VALUES
(90306,90,3,'AGV点位锁定异常','06','RCS');
    """.trimIndent()
    override fun ddl(): List<String> {
        return listOf(
            SQL_addrows
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        jdbc.update(SQL_addrows)
    }

}
