/*
 * Adds a jp column and an updatetime index to sys_i18n when the cached schema shows no jp column.
 * run() looks up the sys_i18n TableInfo and only logs a warning if it is missing. It runs both
 * ALTER statements as one JDBC batch and then appends jp to the cached column list. Failures are
 * logged rather than rethrown, so run always returns normally.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250401a_AddColumn_i18n_jp  : IPatchRunner{

    /**
     * <pre>
     *
    --DDL sys_i18n 表结构变更
    ALTER TABLE sys_i18n
    ADD COLUMN `jp` varchar(500) COLLATE utf8mb4_unicode_ci DEFAULT NULL COMMENT '日语',
    ADD INDEX(updatetime);
    </pre>
     */
    const val sqlAddColumn = "alter table sys_i18n add `jp` varchar(500) COLLATE utf8mb4_unicode_ci DEFAULT NULL COMMENT '\u65e5\u8bed'"
    /**
     * ddl() and the batch both list the column statement first, then this index statement.
     */
    const val sqlAddIndex = "alter table sys_i18n add index(updatetime)"

    private fun info(addinfo: String, msg: Any? = "called") {
        InfluxLogger.log(
            InfluxTable.root, robotid = -1L,
            javaClass.simpleName,
            addinfo, msg
        )
    }

    override fun ddl(): List<String> = listOf(sqlAddColumn, sqlAddIndex)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {

        val tbl = tables["sys_i18n"] ?: kotlin.run {
            runLog("WARNING table `sys_i18n` not found")
            return
        }
        // The comparison ignores case, so an existing "JP" column counts as present. Column names
        // that are null never match.
        if ( tbl.columns.none { it.columnname?.equals("jp", true) == true }) {
            try {
                // If the batch throws, jp is not added to the cached columns, and the next run
                // checks again.
                jdbc.batchUpdate(sqlAddColumn, sqlAddIndex)
                tbl.columns.add(ColumnInfo().apply {
                    this.tablename = tbl.tablename
                    this.columnname = "jp"
                })
            }catch(ex:Throwable){
                runLog("WARNING ${ex.message}")
            }

        }
    }

    private fun runLog(msg: Any?)  = info("run", msg)

}
