/*
 * Inserts six sys_i18n entries with Chinese, English and Japanese texts for the maintenance-mode
 * labels, all with page '-'. run() executes each statement from ddl(), logging a WARNING and
 * continuing when one throws.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 维护模式 i18n 词条。
 */
object V260709b_AddData_i18n_maintenance : IPatchRunner {

    /**
     * With INSERT IGNORE, MySQL skips rows that would break a unique or primary key. Where such a
     * key exists, a rerun adds no duplicates.
     */
    const val sqlInsert = "INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES\n" +
            "\t ('维护模式','Maintenance Mode','メンテナンスモード','-'),\n" +
            "\t ('进入维护模式','Enter Maintenance Mode','メンテナンスモードに入る','-'),\n" +
            "\t ('退出维护模式','Exit Maintenance Mode','メンテナンスモードを終了','-'),\n" +
            "\t ('维护中','Under Maintenance','メンテナンス中','-'),\n" +
            "\t ('维护中：仅手动','Maintenance: Manual Only','メンテナンス：手動のみ','-'),\n" +
            "\t ('维护中：可泊充','Maintenance: Auto Park/Charge','メンテナンス：自動駐車/充電可','-');\n"

    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(sqlInsert)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any) = log("run", msg)
        for (sql in ddl()) {
            runCatching { jdbc.execute(sql) }.onFailure { e -> _log("WARNING ${e.message}") }
        }
    }

}
