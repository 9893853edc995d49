/*
 * Adds the checkflag column to project_boxcheck only when the table metadata passed to run shows
 * that the column is absent. Otherwise it only logs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * project_boxcheck 增加扫码方式列 checkflag
 */
object V260507c_AddColumn_projectBoxcheck : IPatchRunner {
    /**
     * 操作记录到日志
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    /**
     * Because the column is not null with a default of 1, existing rows receive 1.
     */
    const val sqlAddColumnCheckflag = "alter table project_boxcheck add checkflag tinyint unsigned not null default 1 comment '扫码方式';"


    // 增加列
    override fun ddl(): List<String> = listOf(sqlAddColumnCheckflag)

    /**
     * 运行步骤
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = info("run", msg)
        // If the map has no entry for project_boxcheck, nothing is altered and a warning is
        // logged.
        tables.get("project_boxcheck")?.let {
            // 列已存在则跳过
            val exist = it.columns.any {
                // Names are compared ignoring case, and a null column name counts as no match.
                it.columnname?.equals("checkflag", ignoreCase = true) ?: false
            }
            if (!exist) {
                runLog(sqlAddColumnCheckflag)
                // This call is not wrapped in runCatching, so a failing ALTER throws to the
                // caller.
                jdbc.update(sqlAddColumnCheckflag)
            }
        } ?: run { runLog("WARNING table `project_boxcheck` not found") }
    }


}
