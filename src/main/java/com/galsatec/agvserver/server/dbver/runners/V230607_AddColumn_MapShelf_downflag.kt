/*
 * Adds the downflag and scanflag columns to map_shelf, each with default 1. It adds only the
 * columns that the table metadata passed to run shows as absent. run looks up map_shelf in the
 * tables map and collects the missing ALTER statements. It logs each one through runLog and info
 * to Influx, then executes them together in a single JDBC batch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
map_shelf 库位表新增字段【是否启用边放边降】downflag 和【取货扫码模式】scanflag；
 */
object V230607_AddColumn_MapShelf_downflag : IPatchRunner {
    // 是否启用边放边降
    const val SQL_downflag = "alter table map_shelf  add downflag tinyint(1) not null default 1 comment '是否启用边放边降'"

    // 取货扫码模式 1-料箱码 2-货架码
    const val SQL_scanflag = "alter table map_shelf  add scanflag tinyint unsigned not null default 1 comment '取货扫码模式 1-料箱码 2-货架码'"

    /**
     * dblist, tableschema and existscolumn only delegate to the interface defaults, so they behave
     * exactly as if they were not overridden.
     */
    override fun dblist(): List<String> = super.dblist()

    override fun tableschema(): String = super.tableschema()

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    /**
     * ddl always lists both statements, while run skips any column that already exists.
     */
    override fun ddl(): List<String> {
        return listOf(SQL_downflag, SQL_scanflag)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // 最终需要运行的语句列表
        val ddllist = mutableListOf<String>()
        val table = tables["map_shelf"]
        // If map_shelf is missing from the metadata, run logs the fact and returns, so no ALTER is
        // sent for a table that is not there.
        if (table == null) {
            runLog("""return table map_shelf not found""")
            return
        }
        // 如果不存在downflag字段
        if (table.columns.none { it.columnname == "downflag" }) {
            runLog(SQL_downflag)
            ddllist.add(SQL_downflag)
        }
        // 如果不存在scanflag字段
        if (table.columns.none { it.columnname == "scanflag" }) {
            runLog(SQL_scanflag)
            ddllist.add(SQL_scanflag)
        }
        if (ddllist.isNotEmpty()) {
            // With both columns missing the batch holds two statements, with one missing it holds
            // one, and with none missing no database call is made.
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
