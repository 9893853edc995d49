/*
 * Adds a unique key named project_scanmode_uk1 over sceneid and cellkey to project_scanmode as one
 * schema patch. ddl returns the ALTER text. run executes the ALTER only when the table's metadata
 * has no index with that name, then appends a matching IndexInfo so the shared map reflects the
 * new key.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.IndexInfo
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 新增索引：project_scanmode(sceneid, cellkey)
 */
object V250903a_AddIndex_ProjectScanmode: IPatchRunner {
    const val gTableName = "project_scanmode"
    const val sqlAddIndex = "alter table $gTableName add unique key ${gTableName}_uk1(sceneid, cellkey)"

    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(
            sqlAddIndex
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = info("run", msg)

        val t = tables[gTableName]
        if (t == null) {
            runLog("WARNING table `${gTableName}` not found")
            return
        }

        // 确认该index是否存在
        val exists = t.indexes.any { it.indexName.equals("${gTableName}_uk1", ignoreCase = true) }
        // Only the name is compared, not the columns, so a key on the same columns under another
        // name does not count.
        if (!exists) {
            try {
                jdbc.batchUpdate(sqlAddIndex)

                // 补充进数据结构
                t.indexes.add(IndexInfo().apply {
                    tableName = gTableName
                    indexName = "${gTableName}_uk1"
                    columns.add("sceneid")
                    columns.add("cellkey")
                })
            }catch (e: Throwable) {
                // If existing rows repeat a sceneid and cellkey pair, the database rejects the
                // unique key; that error is only logged, and the metadata stays unchanged.
                runLog("WARNING ${e.message}")
            }
        }
    }
}
