/*
 * Adds a sender column to agv_error_code, and existing rows take the default 'AGV'. run adds it
 * only when the supplied column list, compared case-insensitively, lacks sender.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V221114a_AddColumn_AgvErrorCode_sender : IPatchRunner {
    private const val SQL_addcolumn_sender = "alter table agv_error_code add sender varchar(10) not null default 'AGV' comment '错误来源'"

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn_sender)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // An absent table also gives false, so the alter still runs.
        val hasIt = tables["agv_error_code"]?.columns?.any { it.columnname.equals("sender",true)}?:false
        if(!hasIt){
            jdbc.update(SQL_addcolumn_sender)
        }
    }
}
