/*
 * Changes sys_db_ver.content to a non-null text column whenever that table appears in the supplied
 * metadata. run logs the statement to Influx and executes it as a JDBC batch; ddl returns the same
 * statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240124a_ModifyColumn_SysDbVer_content : IPatchRunner {
    private val SQL_modify_column = "alter table sys_db_ver modify content text not null comment 'SQL语句'"
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = mutableListOf<String>()
        // No column-type check is made, so the modify is reissued on every run while the table
        // exists; a missing table skips it.
        tables["sys_db_ver"]?.let {
            runLog(SQL_modify_column)
            ddllist.add(SQL_modify_column)
        }
        if (ddllist.isNotEmpty()) {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }

    fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(
            table = InfluxTable.root,
            robotid = -1,
            classtag = javaClass.simpleName,
            methodtag = method,
            msg = msg
        )
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }

    override fun ddl(): List<String> {
        return listOf(SQL_modify_column)
    }
}
