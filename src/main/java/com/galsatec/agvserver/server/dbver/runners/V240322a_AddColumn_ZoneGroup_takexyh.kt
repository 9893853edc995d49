/*
 * Adds three int columns, takex, takey and takeh, each defaulting to 0, to zonegroup. run tests
 * each column separately against the supplied metadata. A table that already has some of these
 * columns receives only the missing ALTERs, in x, y, h order, as one JDBC batch. ddl returns all
 * three statements unconditionally.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240322a_AddColumn_ZoneGroup_takexyh:IPatchRunner{
    private val SQL_addcolumn1 = """
        alter table zonegroup add takex int not null default 0 comment '取货x排序因子'
    """.trimIndent()
    private val SQL_addcolumn2 = """
        alter table zonegroup add takey int not null default 0 comment '取货y排序因子'
    """.trimIndent()
    private val SQL_addcolumn3 = """
        alter table zonegroup add takeh int not null default 0 comment '取货层高排序因子'
    """.trimIndent()

    /**
     * Passes the method name and message to InfluxLogger with InfluxTable.root and this object's
     * simple class name.
     */
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn1,SQL_addcolumn2,SQL_addcolumn3)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) {
            info("run", msg)
        }
        val table = tables["zonegroup"]?:return
        val ddllist = ArrayList<String>()
        if(table.columns.none{it.columnname.equals("takex",true)}){
            ddllist.add(SQL_addcolumn1)
            runLog(SQL_addcolumn1)
        }
        if(table.columns.none{it.columnname.equals("takey",true)}){
            ddllist.add(SQL_addcolumn2)
            runLog(SQL_addcolumn2)
        }
        if(table.columns.none{it.columnname.equals("takeh",true)}){
            ddllist.add(SQL_addcolumn3)
            runLog(SQL_addcolumn3)
        }
        // Example: if only takex exists, the batch holds the takey and takeh statements; if all
        // three exist, nothing runs.
        if(ddllist.isNotEmpty()) jdbc.batchUpdate(*ddllist.toTypedArray())
    }

}
