/*
 * Adds or refreshes the cad-import.html translation of the double-deep tote 4:1 hint. run skips
 * the patch when sys_i18n is absent from the tables map. Otherwise it issues a single upsert, and
 * a failure is only logged.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * CAD 导入页（cad-import.html）双深料箱 4:1 提示文案的 i18n；已存在时更新 en/jp。
 */
object V260920a_AddData_i18n_cad_import_double_deep : IPatchRunner {
    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    /**
     * When a unique key already matches, only en and jp are overwritten and the existing cn text
     * is kept.
     */
    private val SQL = """INSERT INTO sys_i18n (page, cn, en, jp) VALUES
('cad-import.html', '双深料箱 4:1（同侧两排共用停靠点）', 'Double-deep tote 4:1 (two rows per side share dock)', '二深度箱 4:1（同側2列で停靠点共有）')
ON DUPLICATE KEY UPDATE en=VALUES(en), jp=VALUES(jp);"""

    override fun ddl(): List<String> = listOf(SQL)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        if (!tables.containsKey("sys_i18n")) {
            log("run", "return table sys_i18n not found"); return
        }
        // runCatching turns any SQL error into a warning log, so the caller never sees the
        // exception.
        runCatching { jdbc.update(SQL) }.onFailure { log("run", "WARNING ${it.message}") }
    }
}
