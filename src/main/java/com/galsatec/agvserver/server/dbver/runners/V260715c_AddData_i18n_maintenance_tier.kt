/*
 * Patch that inserts the Chinese, English and Japanese labels for the two maintenance tiers into
 * sys_i18n, skipping rows that collide with an existing unique key.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** 维护分级（仅手动 / 可泊充）i18n 词条。 */
object V260715c_AddData_i18n_maintenance_tier : IPatchRunner {
    private fun log(method: String, msg: Any="called") = InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg )

    val sqlInsert = """
INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES
	 ('维护中：仅手动','Maintenance: Manual Only','メンテナンス：手動のみ','-'),
	 ('维护中：可泊充','Maintenance: Auto Park/Charge','メンテナンス：自動駐車/充電可','-');

""".trimIndent()

    /**
     * This single insert is the only statement that run executes.
     */
    override fun ddl(): List<String> = listOf(sqlInsert)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // A failing statement is logged as a warning and swallowed, so the caller sees no
        // exception.
        ddl().forEach { sql -> try { jdbc.execute(sql) } catch (e: Throwable) { log("run", "WARNING ${e.message}") } }
    }
}
