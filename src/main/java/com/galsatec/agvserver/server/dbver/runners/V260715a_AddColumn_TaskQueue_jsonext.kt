/*
 * Adds a nullable text column jsonext to task_queue as one patch step. run skips the step when the
 * table is missing from the metadata or already lists the column. Otherwise it passes the column
 * name and the alter statement to DbverPatchService.addColumnIfMissing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** task_queue：jsonext 原始下单JSON文本 列 */
object V260715a_AddColumn_TaskQueue_jsonext : IPatchRunner {

    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    const val sqlAddColumn1 = "alter table task_queue add jsonext text null comment '原始下单信息'"

    override fun ddl(): List<String> = listOf(sqlAddColumn1)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val t = tables["task_queue"] ?: run { log("run", "WARNING table `task_queue` not found"); return }
        if (t.columns.any { it.columnname.equals("jsonext", ignoreCase = true) }) {
            log("run", "column `jsonext` already exists"); return
        }
        // Any exception from the add is logged as a warning and swallowed, so the failure does not
        // propagate out of run.
        runCatching {
            DbverPatchService.addColumnIfMissing(jdbc, t,
                "jsonext", sqlAddColumn1)
        }.onFailure { log("run", "WARNING ${it.message}") }
    }
}
