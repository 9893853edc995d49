/*
 * Creates the sys_i18n translation table when the supplied table map has no entry for it, then
 * records that table and its four columns in the same map. ddl exposes the same CREATE statement
 * that run executes.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240808a_CreateTable_sys_i18n : IPatchRunner {
    /**
     * cn is the primary key, so each Chinese string can appear only once, and MySQL sets and
     * refreshes updatetime itself.
     */
    const val sqlCreateTable = """CREATE TABLE `sys_i18n` (
  `cn` varchar(200) COLLATE utf8mb4_unicode_ci NOT NULL COMMENT '中文',
  `en` varchar(500) COLLATE utf8mb4_unicode_ci DEFAULT NULL COMMENT '英文',
  `ko` varchar(500) COLLATE utf8mb4_unicode_ci DEFAULT NULL COMMENT '韩文',
  `updatetime` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`cn`)
)  COMMENT='语言国际化翻译对照表'"""

    private fun info(method: String, msg: Any = "called") {
        // Every message goes to the root Influx table with id -1, tagged with this object's simple
        // class name.
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(sqlCreateTable)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any) {
            info("run", msg)
        }

        val tbl = "sys_i18n"
        // Only the table name is checked, so an existing table is left untouched even if its
        // columns differ.
        if (!tables.containsKey(tbl)) {
            _log(sqlCreateTable)
            jdbc.update(sqlCreateTable)
            // register the new table so later patches in this run can see it
            (tables as MutableMap<String, TableInfo>)[tbl] = TableInfo().also {
                it.tablename = tbl
                // The column list mirrors the CREATE statement and yields four entries: cn, en, ko
                // and updatetime.
                it.columns = "cn,en,ko,updatetime".split(',').map { c ->
                    ColumnInfo().also { ci -> ci.tablename = tbl; ci.columnname = c.trim() }
                }.toMutableList()
            }
        }
    }
}
