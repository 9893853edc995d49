/*
 * Adds map_shelf.virtualflag with default 0, so existing shelves read as non-virtual. run checks
 * the column list for map_shelf and logs and executes the ALTER only when the column is missing.
 * If map_shelf itself is absent, run logs that and returns. This object does not override dblist,
 * tableschema or existscolumn, so the interface defaults apply.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
map_shelf 库位表新增字段【是否虚拟库位】；
 */
object V230626a_AddColumn_MapShelf_virtualflag : IPatchRunner {
    // 是否虚拟库位
    const val SQL_virtualflag = "alter table map_shelf add virtualflag tinyint(1) not null default 0 comment '是否虚拟库位'"


    override fun ddl(): List<String> {
        return listOf(SQL_virtualflag)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // 最终需要运行的语句列表
        val ddllist = mutableListOf<String>()
        val table = tables["map_shelf"]
        if (table == null) {
            // Returning here leaves ddllist empty, so nothing reaches the database.
            runLog("""return table map_shelf not found""")
            return
        }
        // 如果不存在virtualflag字段
        if (table.columns.none { it.columnname == "virtualflag" }) {
            runLog(SQL_virtualflag)
            ddllist.add(SQL_virtualflag)
        }
        if (ddllist.isNotEmpty()) {
            // At most one statement is ever queued, so this batch runs a single ALTER or is
            // skipped.
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }

    private fun runLog(msg: Any) {
        info("run",msg)
    }

    // 以类名写入 influx 日志
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }
}
