/*
 * Adds the dst_scene_id column to task_queue. run looks up task_queue's TableInfo and returns with
 * a warning when the table is absent. Otherwise it passes the table, the column name and the ALTER
 * statement to DbverPatchService.addColumnIfMissing, logging any exception instead of throwing it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * task_queue 新增 dst_scene_id 列：跨场景业务中的目标场景ID
 */
object V260827a_AddColumn_TaskQueue_dstSceneId : IPatchRunner {

    private fun info(method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)

    //--------------------------------表 add------------------------------------------------------
    const val sqlAddColumn1 = """alter table task_queue add column dst_scene_id int unsigned not null default 0 comment '跨场景业务中的目标场景ID'"""

    /**
     * A new mutable list is built on each call, so callers never share or alter one instance.
     */
    override fun ddl(): List<String> {
        val list = mutableListOf<String>()
        list.add(sqlAddColumn1)
        return list
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["task_queue"]
        if(table == null) {
            info("run", "WARNING table `task_queue` not found")
            return
        }
        runCatching {
            // The helper receives the column name together with the DDL, so it can match the
            // statement against the table's existing columns.
            DbverPatchService.addColumnIfMissing(jdbc, table, "dst_scene_id", sqlAddColumn1)
        }.onFailure {
            info("run", "WARNING ${it.message}")
        }
    }
}
