/*
 * Adds an unsigned statusflag column, default 0, to ioswap_box when the supplied metadata lacks
 * it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230420_AddColumn_ioswapbox_statusflag: IPatchRunner {
    /**
     * Values 0 to 3 are only named in the column comment. An unsigned tinyint still accepts values
     * up to 255.
     */
    private val SQL_addcolumn1 = "alter table ioswap_box add statusflag tinyint unsigned not null default 0 comment '料箱状态 0-未开始 1-已取货 2-已放货 3-已取消'"
    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn1)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = mutableListOf<String>()
        // The table lookup uses the exact key "ioswap_box", while the column name match ignores
        // case.
        if (tables["ioswap_box"]?.columns?.any { it.columnname.equals("statusflag", true) } != true) {
            ddllist.add(SQL_addcolumn1)
        }

        if (ddllist.isNotEmpty()) {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }
}
