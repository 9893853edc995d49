/*
 * Adds or refreshes one to-rgs.html translation row in sys_i18n. run first checks the supplied
 * table map and returns early when sys_i18n is absent, then applies the upsert and logs any
 * failure instead of throwing. ddl exposes the same statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * to-rgs 页面新增“检查 HTTP 响应状态码”国际化文案。
 */
object V260826b_AddData_i18n_to_rgs : IPatchRunner {

    private fun info(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)

    private val SQL = """
        INSERT INTO sys_i18n (page, cn, en, jp) VALUES
        ('to-rgs.html', 'CheckStatusCode（检查 HTTP 响应状态码，默认不检查）', 'CheckStatusCode (check HTTP response status code, unchecked by default)', 'CheckStatusCode（HTTPレスポンスステータスコードを確認、デフォルトは未チェック）')
        ON DUPLICATE KEY UPDATE en=VALUES(en), jp=VALUES(jp);
    """.trimIndent()

    override fun ddl(): List<String> = listOf(SQL)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The lookup is by key in the tables map, so a missing table is logged and skipped rather
        // than producing an SQL error.
        if (!tables.containsKey("sys_i18n")) {
            info("run", "return table sys_i18n not found")
            return
        }
        runCatching {
            jdbc.update(SQL)
        }.onFailure {
            info("run", "WARNING ${it.message}")
        }
    }
}
