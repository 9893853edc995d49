/*
 * Adds Chinese, English and Japanese labels for the charge audit page, plus one navigation entry,
 * to sys_i18n. ddl() exposes the statement and run() executes it once the table is known to exist.
 * A missing table or a failing statement is only logged and never thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260730d_AddData_i18n_charge_audit : IPatchRunner {

  private fun log(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
  }

  override fun ddl(): List<String> = listOf(SQL)

  /**
   * Returns early when tables has no sys_i18n key, so the insert is never attempted on a schema
   * that lacks the table.
   */
  override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
    if (!tables.containsKey("sys_i18n")) {
      log("run", "return table sys_i18n not found")
      return
    }
    try {
      jdbc.update(SQL)
    } catch (e: Throwable) {
      log("run", "WARNING ${e.message}")
    }
  }

  /**
   * On a duplicate key, only en and jp are overwritten and cn is kept, so rerunning refreshes the
   * translations instead of failing. Ten rows belong to charge-audit.html and one to fnNavConfig.
   */
  private val SQL = """
INSERT INTO sys_i18n (page, cn, en, jp) VALUES
('charge-audit.html', '充电审批', 'Charge Audit', '充電承認'),
('charge-audit.html', '允许充电', 'Allow Charging', '充電を許可'),
('charge-audit.html', '允许回场', 'Allow Return', '復帰を許可'),
('charge-audit.html', '请求充电', 'Charge Request', '充電要求'),
('charge-audit.html', '请求回场', 'Return Request', '復帰要求'),
('charge-audit.html', '无待审批', 'No Pending', '承認待ちなし'),
('charge-audit.html', '自动刷新', 'Auto Refresh', '自動更新'),
('charge-audit.html', '刷新', 'Refresh', '更新'),
('charge-audit.html', '待审批', 'Pending', '承認待ち'),
('charge-audit.html', '审批已通过', 'Approved', '承認済み'),
('fnNavConfig', '充电审批', 'Charge Audit', '充電承認')
ON DUPLICATE KEY UPDATE en=VALUES(en), jp=VALUES(jp);
  """.trimIndent()
}
