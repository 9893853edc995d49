/*
 * Adds src_scene_id and dst_scene_id to task_transfer as unsigned ints that default to 0. run
 * returns with a warning when the table is missing from the metadata. Otherwise it hands each
 * column name and its alter statement to DbverPatchService.addColumnIfMissing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** task_transfer 增加 src_scene_id dst_scene_id 列 */
object V260715b_AddColumn_TaskTransfer_src_scene_id : IPatchRunner {

    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    const val sqlAddColumn1 = "alter table task_transfer add src_scene_id int unsigned not null default 0 comment '起点场景ID'"
    const val sqlAddColumn2 = "alter table task_transfer add dst_scene_id int unsigned not null default 0 comment '终点场景ID'"

    override fun ddl(): List<String> = listOf(sqlAddColumn1, sqlAddColumn2)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val t = tables["task_transfer"] ?: run { log("run", "WARNING table `task_transfer` not found"); return }
        // Both adds share one runCatching. If the first throws, the second is not attempted, and
        // the exception is only logged.
        runCatching {
            DbverPatchService.addColumnIfMissing(jdbc, t, "src_scene_id", sqlAddColumn1)
            DbverPatchService.addColumnIfMissing(jdbc, t, "dst_scene_id", sqlAddColumn2)
        }.onFailure { log("run", "WARNING ${it.message}") }
    }
}
