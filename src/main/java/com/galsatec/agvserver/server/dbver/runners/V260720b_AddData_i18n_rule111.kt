/*
 * Inserts Chinese, English and Japanese texts into sys_i18n for rule111's mode label, its two
 * option labels and its remark, all with page '-'. run() executes exactly the statements that
 * ddl() returns. Because of INSERT IGNORE, rows that clash with an existing unique key are skipped
 * instead of failing the whole statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260720b_AddData_i18n_rule111 : IPatchRunner {
    private val SQL_I18N = """
INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES
	 ('返回地码模式','Return-to-marker mode','地碼復帰モード','-'),
	 ('默认（不回地码）','Default (no return)','デフォルト（復帰なし）','-'),
	 ('自动返回地码并回正','Auto return to marker and straighten','地碼へ自動復帰して車体を正す','-'),
	 ('rule111 取放货后自动回返地码：在指定区域内，AGV 取货/放货前按 mode 设置 ReturnMode；为 1 时取放货后自动返回地码并回正车身。','rule111 Auto return to marker after pick/put: in the configured area, set ReturnMode before take/put; when mode=1, AGV returns to the marker and straightens after the operation.','rule111 取放後の地碼自動復帰: 指定エリア内で取放前に mode で ReturnMode を設定。mode=1 のとき取放後に地碼へ戻り車体を正す。','-');

    """.trimIndent()

    override fun ddl() = listOf(SQL_I18N)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Reusing ddl() keeps the executed SQL identical to the declared SQL; a failure is logged
        // and not rethrown.
        ddl().forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { runLog("WARNING ${it.message}") }
        }
    }

    // util
    private fun runLog(msg: Any?) {
        log("run", msg)
    }
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }
}
