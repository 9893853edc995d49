package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Adds a cellkey varchar column with default '.*' to orderpool. run applies the ALTER only when
 * the supplied metadata shows orderpool without a cellkey column, matched ignoring case; ddl
 * returns the statement regardless.
 */
object V240321a_AddColumn_OrderPool_cellkey:IPatchRunner{
    private val SQL_addcolumn1 = """
        alter table orderpool add cellkey varchar(100) not null default '.*' comment '库位表达式'
    """.trimIndent()

    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn1)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) {
            info("run", msg)
        }
        // Returns silently when tables has no entry keyed exactly "orderpool".
        val table = tables["orderpool"]?:return
        val ddllist = ArrayList<String>()
        if(table.columns.none{it.columnname.equals("cellkey",true)}){
            ddllist.add(SQL_addcolumn1)
            runLog(SQL_addcolumn1)
        }
        // With one candidate statement the list holds zero or one entry; the empty check avoids
        // calling batchUpdate with no statements.
        if(ddllist.isNotEmpty()) jdbc.batchUpdate(*ddllist.toTypedArray())
    }

}
