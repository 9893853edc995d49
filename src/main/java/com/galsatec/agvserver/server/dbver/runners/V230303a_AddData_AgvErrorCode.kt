/*
 * Adjusts lifting-mechanism fault definitions: deletes codes 39337–39339 from agv_error_code, then
 * writes codes 39328 and 39329 with type 39, level 3 and sender AGV. ddl() lists the three
 * statements in the same order that run() sends them as one JDBC batch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 升降机构故障补充
 */
object V230303a_AddData_AgvErrorCode : IPatchRunner {
    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    /**
     * Placed first in the batch, so removal happens before either insert runs.
     */
    private val SQL_delete="delete from agv_error_code where error_code in (39337, 39338, 39339)"

    /**
     * Selecting a constant row from dual carries an ON DUPLICATE KEY UPDATE clause, so when the
     * key already exists the row's error_name and item_code are refreshed.
     */
    private val SQL_insert_39328="""
        INSERT ignore INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender) 
        select
             39328,39,3,'举升机构：初始化时原点检测超时','28','AGV'
        from dual
        on duplicate key update
          error_name='举升机构：初始化时原点检测超时',
          item_code='28'""".trimIndent()

    private val SQL_insert_39329="""
        INSERT INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender) 
        select
             39329,39,3,'举升机构：电机驱动器故障','29','AGV'
        from dual 
        on duplicate key update
          error_name='举升机构：电机驱动器故障',
          item_code='29'""".trimIndent()

    override fun ddl(): List<String> {
        return listOf(SQL_delete,SQL_insert_39328,SQL_insert_39329)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Each string becomes one entry of a single statement batch, executed in argument order.
        jdbc.batchUpdate(SQL_delete,SQL_insert_39328,SQL_insert_39329)
    }

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }
}
