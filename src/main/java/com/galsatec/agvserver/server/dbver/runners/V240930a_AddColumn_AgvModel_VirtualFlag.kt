/*
 * Adds `virtual_flag` to `agv_model` if it is missing, using the same in-memory column check as
 * the other column patches. It then sets the flag to 1 on existing models whose name contains
 * '仿真'. `run` does nothing but log when the table is absent. The backfill runs on every call,
 * whether or not the column was just created.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240930a_AddColumn_AgvModel_VirtualFlag : IPatchRunner {
    const val sql_virtualflag = "alter table agv_model add column `virtual_flag` tinyint(1) NOT NULL DEFAULT 0 COMMENT '是否虚拟车'"
    /**
     * LOCATE returns a 1-based position, or 0 when the text is absent. For example, '仿真AGV' gives
     * 1 and is flagged. Requiring `virtual_flag=0` leaves already-flagged rows untouched, so
     * repeat runs change nothing.
     */
    const val sql_update_virtualflag = "update agv_model set virtual_flag=1 where locate('仿真', model_name)>0 and virtual_flag=0"

    /**
     * Only the ALTER is listed here; the backfill update appears only in `run`.
     */
    override fun ddl(): List<String> =listOf(sql_virtualflag)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["agv_model"] ?: return runLog("WARNING table `agv_model` not found")

        // 判断数据库实际情况
        listOf(
            "virtual_flag" to sql_virtualflag,
        ).forEach { (_col, _sql) ->
            toAddColumn(table, jdbc, _col, _sql)
        }
        //更新旧表数据，将已建的模型（仿真车）的flag赋值
        runCatching {
            // This is in its own `runCatching`, so an error, such as the column being absent after
            // a failed ALTER, is only logged.
            jdbc.update(sql_update_virtualflag)
        }.onFailure {
            runLog("WARNING ${it.message}")
        }

    }

    private fun V240930a_AddColumn_AgvModel_VirtualFlag.toAddColumn(
        table: TableInfo,
        jdbc: JdbcTemplate,
        col: String,
        sql: String
    ) {
        // The match ignores case, and a null column name never matches.
        if (!table.columns.any { it.columnname?.equals(col, ignoreCase = true) == true }) {
            runCatching {
                jdbc.batchUpdate(sql)
                table.columns.add(ColumnInfo().apply {
                    tablename = table.tablename
                    columnname = col
                })
            }.onFailure {
                runLog("WARNING ${it.message}")
            }
        }
    }


    fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
