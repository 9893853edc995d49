/*
 * Adds an errmsg column to agv_alert_log and writes error code 90301 into agv_error_code. run
 * looks for errmsg case-insensitively in the supplied column list and skips the alter when it
 * exists. The row write runs either way.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V221111a_AddColumn_AgvAlertLog_errmsg : IPatchRunner {
    override fun ddl(): List<String> {
        return listOf(SQL_add_errmsg, SQL_insert_agv_error_code)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // A missing table gives false, so the alter is attempted.
        val hasIt = tables["agv_alert_log"]?.columns?.any { it.columnname.equals("errmsg",true)}?:false
        if(!hasIt){
            jdbc.batchUpdate(SQL_add_errmsg, SQL_insert_agv_error_code)
        }else{
            jdbc.update(SQL_insert_agv_error_code)
        }
    }

    private const val SQL_add_errmsg = "alter table agv_alert_log add column errmsg varchar(100) null comment '附加错误信息'"
    /**
     * replace into overwrites a row with the same key instead of failing, so repeats are harmless.
     */
    private const val SQL_insert_agv_error_code = "replace into agv_error_code(error_code, type_code, level_code, error_name, item_code)values(90301, 90, 3, '库位无效', '01')"
}
