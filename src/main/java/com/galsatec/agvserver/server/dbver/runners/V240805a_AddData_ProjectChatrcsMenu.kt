/*
 * Adds a unique key on project_chatrcs_menu.menuname and then inserts three menu rows. Each
 * statement runs on its own, and an error from either one is logged as a warning and swallowed, so
 * the second still runs. Unlike the other runners, it neither reads nor updates the shared table
 * map.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 向 `project_chatrcs_menu` 新增若干条记录
 * add-data
 * 【domain】project_chatrcs_menu
 */
object V240805a_AddData_ProjectChatrcsMenu : IPatchRunner {
    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        val sql = sqlAddKey
        val sql2 = sqlAddData

        return listOf(
            sql,
            sql2
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val sql = sqlAddKey
        val sql2 = sqlAddData

        // The key is added first so that INSERT IGNORE also skips rows whose menuname already
        // exists. Without the key, only duplicates on other unique keys would be skipped.
        arrayOf(
            sql,
            sql2
        ).forEach { s ->
            runCatching {
                // execute() runs the statement without returning a row count.
                jdbc.execute(s)
            }.onFailure {
                logRun("WARNING ${it.message}")
            }
        }
    }

    private fun logRun(msg: Any) {
        log("run", msg)
    }

    const val sqlAddKey =
        "alter table project_chatrcs_menu add unique key(menuname)"

    /**
     * The rows have menuno 2, 3 and 4. IGNORE turns each duplicate-key conflict into a skipped row
     * instead of an error, so a rerun leaves the existing rows unchanged.
     */
    const val sqlAddData =
        "INSERT IGNORE INTO project_chatrcs_menu (menuno,menuname,msgurl,posturl) VALUES\n" +
                "\t (2,'AGV加密狗注册','/admin/chat/dogreg/dogreg-show.do','/admin/chat/dogreg/dogreg-submit.do'),\n" +
                "\t (3,'AGV批量重置','/admin/chat/batchreset/scene-show.do','/admin/chat/batchreset/scene-select.do'),\n" +
                "\t (4,'AGV批量初始化','/admin/chat/batchinit/scene-show.do','/admin/chat/batchinit/scene-select.do')\n"
}
