/*
 * Inserts one agv_error_code row with error_code 90307 each time run is called, without consulting
 * the tables map.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V231219a_AddData_AgvErrorCode : IPatchRunner {
    /**
     * If this row collides with an existing unique or primary key, INSERT IGNORE makes MySQL skip
     * it instead of failing, so a repeat of the same row does not abort the run.
     */
    private val SQL_insert="INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender) VALUES\n" +
            "(90307,90,3,'上报接口异常','07','RGS')"

    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun ddl(): List<String> {
        return listOf(SQL_insert)
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        jdbc.batchUpdate(SQL_insert)
    }
}
