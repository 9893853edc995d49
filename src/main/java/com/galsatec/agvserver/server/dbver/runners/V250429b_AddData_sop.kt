/*
 * Rewrites the rule46 and rule47 rows of sop_steps. The delete clears any rows carrying those two
 * page_config values, and the insert then adds them back, so running the patch again still leaves
 * one copy of each. ddl() only returns the two statements in order. run() executes them in that
 * same order and never reads the table map.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** 增加数据更新
 */
object V250429b_AddData_sop : IPatchRunner {

    /**
     * The page paths here must match the page_config values in sqlInsertData, or the delete will
     * not clear what the insert adds back.
     */
    val sqlDeleteData: String =
        "delete from sop_steps where page_config =\"/admin/api/sop-group/to-getrule46.html\" or page_config=\"/admin/api/sop-group/to-getrule47.html\";"

    /**
     * INSERT IGNORE skips rows that hit a unique key instead of failing; trim removes the
     * trailing whitespace.
     */
    val sqlInsertData: String = (
        "INSERT IGNORE INTO sop_steps (step_name,operation_type,page_config,status,created_at,updated_at) VALUES\n" +
            "\t ('rule46-设置静态障碍物','PAGE_CALL','/admin/api/sop-group/to-getrule46.html',1,'2025-04-10 21:37:47','2025-04-28 15:36:44'),\n" +
            "\t ('rule47-防止对头','PAGE_CALL','/admin/api/sop-group/to-getrule47.html',1,'2025-04-10 21:37:47','2025-04-28 15:36:44');\n" +
            "\n"
        ).trim()

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(
            sqlDeleteData,
            sqlInsertData,
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = log("run", msg)
        arrayOf(
            sqlDeleteData,
            sqlInsertData,
        ).forEach {
            // Each statement has its own runCatching, so a failed delete is logged and the insert
            // still runs. No exception ever leaves run().
            runCatching {
                jdbc.execute(it)
            }.onFailure {
                runLog("WARNING ${it?.message}")
            }
        }
    }
}
