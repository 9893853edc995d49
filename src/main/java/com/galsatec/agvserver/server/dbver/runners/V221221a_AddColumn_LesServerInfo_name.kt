/*
 * Adds a nullable name column to les_server_info and fills it from the proto column, but only when
 * the column is not already there. ddl returns the two statements in order. run checks the table
 * metadata it is given, executes the statements and logs each step to the root Influx table.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V221221a_AddColumn_LesServerInfo_name : IPatchRunner {
    private val SQL_addcolumn_name ="alter table les_server_info add name varchar(50) null comment '服务器名称'"
    private val SQL_update_name ="update les_server_info set name=proto where name is null"
    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn_name,SQL_update_name)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val t=tables["les_server_info"]
        if(t==null){
            runLog("return table les_server_info not found")
            return
        }
        // The column match ignores case, so NAME or Name counts as present and both statements are
        // skipped.
        if(!t.columns.any { c-> c.columnname.equals("name",true) }) {
            runLog(SQL_addcolumn_name)
            jdbc.update(SQL_addcolumn_name)
            runLog(SQL_update_name)
            jdbc.update(SQL_update_name)
        }
    }

    private fun runLog(msg:Any?){
        InfluxLogger.log(InfluxTable.root,-1,javaClass.simpleName,"run",msg)
    }

}
