/*
 * Adds a nullable boxspec column to ioswap_box. run looks for it in the supplied column list,
 * ignoring case, and issues the alter only when it is absent, including when the table itself is
 * missing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V221129a_AddColumn_IOSwapBox_boxspec : IPatchRunner {
    private const val SQL_addcolumn_boxspec = "alter table ioswap_box add column boxspec varchar(20) null comment '料箱规格'"

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn_boxspec)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val hasIt = tables["ioswap_box"]?.columns?.any { it.columnname.equals("boxspec",true)}?:false
        if(!hasIt){
            jdbc.update(SQL_addcolumn_boxspec)
        }
    }
}
