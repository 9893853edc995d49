/*
 * Creates the scene_verify_log table, which holds one row per check item with a pass flag, a
 * remark and a header_id, if the supplied table map lacks it, then truncates it. run checks the
 * map, creates the table via JdbcTemplate.update, adds a TableInfo with the five columns to the
 * map through a MutableMap cast, and then executes TRUNCATE, logging each step to Influx.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 创建场景验收记录表
 */
object V251204b_CreateTable_scene_verify_log: IPatchRunner {

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    /**
     * check_flag defaults to 0 (not passed), and header_id is nullable with no foreign key
     * declared, so a row can exist without a matching scene_verify header.
     */
    const val sqlCreateTable = """CREATE TABLE `scene_verify_log` (
  `log_id` int unsigned NOT NULL AUTO_INCREMENT COMMENT '记录ID',
  `header_id` int unsigned DEFAULT NULL COMMENT '关联的验收头ID',
  `check_item` varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci DEFAULT NULL COMMENT '检查项编号/KEY',
  `check_flag` tinyint(1) DEFAULT '0' COMMENT '检查结果：0-未通过，1-通过',
  `check_remark` varchar(200) COLLATE utf8mb4_unicode_ci DEFAULT NULL COMMENT '检查备注',
  PRIMARY KEY (`log_id`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='场景验收记录';
"""

    val truncateTable = "TRUNCATE TABLE `scene_verify_log`;"

    override fun ddl(): List<String> = listOf(sqlCreateTable, truncateTable)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tbl = "scene_verify_log"
        // An existing table is left untouched; only a missing name triggers the CREATE.
        if (!tables.containsKey(tbl)) {
            logRun(sqlCreateTable)
            jdbc.update(sqlCreateTable)
            (tables as MutableMap<String, TableInfo>)[tbl] = TableInfo().apply {
                tablename = tbl
                // Column names follow the DDL order; trim changes nothing for these literals.
                columns = listOf("log_id","header_id","check_item","check_flag","check_remark")
                    .map { col -> ColumnInfo().apply { tablename = tbl; columnname = col.trim() } }
                    .toMutableList()
            }
        }
        // Runs on every call; failures are logged as warnings and swallowed, so run never fails
        // because of the truncate.
        listOf(truncateTable).forEach { sql ->
            runCatching { jdbc.execute(sql) }.onFailure { e -> logRun("WARNING ${e.message}") }
        }
    }

    private fun logRun(msg: Any?) = info(::run.name, msg)
}
