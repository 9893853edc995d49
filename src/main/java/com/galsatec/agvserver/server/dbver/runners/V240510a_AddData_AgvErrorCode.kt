/*
 * On every run, with no table check and no logging, inserts error code 90309 into agv_error_code;
 * INSERT IGNORE makes a repeat run skip a row whose key exists instead of failing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V240510a_AddData_AgvErrorCode : IPatchRunner {
    private val SQL_insert = "INSERT IGNORE INTO agv_error_code (error_code" +
            ",type_code,level_code,error_name,item_code,sender) VALUES\n" +
            "\t (90309,90,3,'车体角度偏差过大','09','RCS');"

    override fun ddl(): List<String> {
        return listOf<String>(SQL_insert)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        jdbc.batchUpdate(SQL_insert)
    }

}
