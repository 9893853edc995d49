/*
 * Seeds two IBOX error-code rows into agv_error_code; ddl() lists the same insert that run()
 * executes.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V221201a_AddData_AgvErrorCode : IPatchRunner {
    //新增数据
    private val SQL_addrows:String = """
insert ignore INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender) VALUES
(90304,90,3,'料箱未绑定IBOX','04','IBOX'),
(90305,90,3,'ready信号超时','05','IBOX');
    """.trim()

    override fun ddl(): List<String> {
        return  listOf(SQL_addrows)
    }
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
         // Because of "insert ignore", a repeat run skips any row that would collide on a unique
         // key instead of failing the patch.
         jdbc.update(SQL_addrows)
    }
}
