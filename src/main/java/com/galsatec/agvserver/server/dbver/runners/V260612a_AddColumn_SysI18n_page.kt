/*
 * Adds a page column to sys_i18n, makes (page, cn) the primary key and indexes page. run returns
 * early if the table is missing or page already exists, so the key change happens only together
 * with the column addition. The order is required: page must exist before it can join the key, and
 * the old primary key must be dropped before the new one is added.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260612a_AddColumn_SysI18n_page : IPatchRunner {
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    /**
     * The '-' default fills existing rows, so every earlier entry gets page '-' and cn must be
     * unique among those rows for the new key to be created.
     */
    const val sqlAddPage = "alter table sys_i18n add page varchar(50) not null default '-' comment '页面'"
    const val sqlDropPrimaryKey = "ALTER TABLE sys_i18n DROP PRIMARY KEY"
    const val sqlAddPrimaryKey = "ALTER TABLE sys_i18n ADD primary key (page, cn)"
    const val sqlAddPageIndex = "ALTER TABLE sys_i18n ADD index idx_i18n_page(page)"
    override fun ddl(): List<String> {
        return listOf(
            sqlAddPage,
            sqlDropPrimaryKey,
            sqlAddPrimaryKey,
            sqlAddPageIndex
        )
    }

    /**
     * When it is called from run, the guard above has already found page absent, so the ALTER
     * always executes.
     */
    private fun addColumnIfMissing(jdbc: JdbcTemplate, table: TableInfo, columnName: String, sql: String) {
        val exists = table.columns.any { it.columnname.equals(columnName, ignoreCase = true) }
        if (!exists) {
            jdbc.batchUpdate(sql)
            table.columns.add(ColumnInfo().apply {
                tablename = table.tablename
                columnname = columnName
            })
        }
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["sys_i18n"] ?: run {
            logRun("WARNING table `sys_i18n` not found")
            return
        }

        // This check makes the patch a one-time change: once page exists, a rerun touches neither
        // the keys nor the index.
        val pageColumnExists = table.columns.any { it.columnname.equals("page", ignoreCase = true) }
        if (pageColumnExists) {
            logRun("WARNING column `page` already exists")
            return
        }

        // Any exception from the ALTER or the batch is only logged and is not rethrown.
        runCatching {
            addColumnIfMissing(jdbc, table, "page", sqlAddPage)
            jdbc.batchUpdate(
                sqlDropPrimaryKey,
                sqlAddPrimaryKey,
                sqlAddPageIndex
            )
        }.onFailure {
            logRun("WARNING ${it.message}")
        }
    }

    private fun logRun(msg: Any?) = info("run", msg)
}
