/*
 * Creates the scene_verify table if the supplied table map lacks it, registers its seven columns
 * in that map, then truncates the table. run is the only entry point: it checks the map, issues
 * the CREATE through JdbcTemplate.update, adds the table to the map through a cast to MutableMap,
 * and finally executes the TRUNCATE, logging to Influx under the method name run.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 创建场景验收表（验收头信息）
 */
object V251204a_CreateTable_scene_verify: IPatchRunner {

    /**
     * Writes to the root Influx table with this object's simple class name as the source; msg
     * defaults to "called".
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    const val sqlCreateTable = """
        CREATE TABLE `scene_verify` (
          `header_id` int unsigned NOT NULL AUTO_INCREMENT COMMENT '验收头ID',
          `scene_id` int unsigned NOT NULL COMMENT '场景ID',
          `scene_update_time` datetime NOT NULL COMMENT '场景最后更新时间',
          `engineer_name` varchar(50) COLLATE utf8mb4_unicode_ci NOT NULL COMMENT '工程师姓名',
          `check_sign` mediumblob COMMENT '签名图片',
          `check_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '验收时间',
          `version_no` varchar(20) COLLATE utf8mb4_unicode_ci DEFAULT NULL COMMENT '版本号（可选）',
          PRIMARY KEY (`header_id`)
        )DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='验收头信息表';
"""

    val truncateTable = "TRUNCATE TABLE `scene_verify`;"

    /**
     * Lists the same two statements that run executes, in the same order: create, then truncate.
     */
    override fun ddl(): List<String> = listOf(sqlCreateTable, truncateTable)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tbl = "scene_verify"
        // Creation depends only on the table name, so an existing table is left as it is, whatever
        // its columns.
        if (!tables.containsKey(tbl)) {
            logRun(sqlCreateTable)
            jdbc.update(sqlCreateTable)
            (tables as MutableMap<String, TableInfo>)[tbl] = TableInfo().apply {
                tablename = tbl
                columns = listOf(
                    "header_id","scene_id","scene_update_time","engineer_name","check_sign","check_time","version_no"
                ).map { col -> ColumnInfo().apply { tablename = tbl; columnname = col.trim() } }.toMutableList()
            }
        }
        // The truncate runs on every call, not just after creation; any exception is caught and
        // logged as a warning instead of being thrown.
        listOf(truncateTable).forEach { sql ->
            runCatching { jdbc.execute(sql) }.onFailure { e -> logRun("WARNING ${e.message}") }
        }
    }

    /**
     * ::run.name yields "run", so every log line from this object carries that method name.
     */
    private fun logRun(msg: Any?) = info(::run.name, msg)
}
