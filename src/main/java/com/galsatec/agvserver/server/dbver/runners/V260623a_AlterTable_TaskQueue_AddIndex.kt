/*
 * Adds a composite index over task_queue (scene_id, model_code, status_id). run consults the
 * tables snapshot and skips when the table is missing or an index already exists with the same
 * name, or one whose matches check accepts the same column list; otherwise it executes the alter.
 * Failures are logged and swallowed; on success a matching IndexInfo is appended to the snapshot
 * so later patches see the index.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.IndexInfo
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260623a_AlterTable_TaskQueue_AddIndex : IPatchRunner {

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(sqlAddIndex)

    const val sqlAddIndex =
        "ALTER TABLE task_queue ADD INDEX idx_scene_model_status (scene_id, model_code, status_id)"

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val taskQueue = tables["task_queue"]
        if (taskQueue == null) {
            runLog("WARNING table `task_queue` not found")
            return
        }

        // 索引已存在则跳过
        val indexExists = taskQueue.indexes.any {
            // Either test is enough, so an index under another name over these three columns also
            // prevents a duplicate.
            it.indexName == "idx_scene_model_status" ||
            it.matches(listOf("scene_id", "model_code", "status_id"))
        }
        if (indexExists) {
            runLog("skip idx_scene_model_status already exists")
            return
        }

        runCatching {
            runLog(sqlAddIndex)
            jdbc.update(sqlAddIndex)
        }.onFailure { e ->
            runLog("WARNING ${e.message}")
            return
        }

        taskQueue.indexes.add(IndexInfo().also {
            it.tableName = taskQueue.tablename
            it.indexName = "idx_scene_model_status"
            it.columns = mutableListOf("scene_id", "model_code", "status_id")
        })
    }

    private fun runLog(msg: Any?) {
        this.info("run", msg)
    }
}
