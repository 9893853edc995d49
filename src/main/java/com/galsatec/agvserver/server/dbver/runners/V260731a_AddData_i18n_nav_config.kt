/*
 * Adds Chinese, English and Japanese labels for the navigation groups and the index page search
 * box to sys_i18n. run() checks that the table is present, then executes the same statement that
 * ddl() reports. Errors go to the log as warnings instead of stopping the caller.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260731a_AddData_i18n_nav_config : IPatchRunner {

  private fun log(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
  }

  override fun ddl(): List<String> = listOf(SQL)

  /**
   * The check uses only the keys of tables, and the TableInfo values are never read. Catching
   * Throwable means even a broken SQL string ends as a log line.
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
   * Existing rows keep their cn text but get en and jp replaced, so the patch can run repeatedly.
   * Nine rows target fnNavConfig and two target index.html.
   */
  private val SQL = """
INSERT INTO sys_i18n (page, cn, en, jp) VALUES
('fnNavConfig', '版本部署', 'Version Deployment', 'バージョンデプロイ'),
('fnNavConfig', '入场配置', 'Site Setup', '入場設定'),
('fnNavConfig', '验收测试', 'Acceptance Testing', '受入テスト'),
('fnNavConfig', '现场运维', 'Site Operations', '現場運用'),
('fnNavConfig', '异常排查', 'Troubleshooting', '異常調査'),
('fnNavConfig', '高级/开发工具', 'Advanced / Dev Tools', '高度/開発ツール'),
('fnNavConfig', '账户', 'Account', 'アカウント'),
('fnNavConfig', '下载场景文件', 'Download Scene Files', 'シーンファイルダウンロード'),
('fnNavConfig', '手动上报 WMS', 'Manual WMS Report', '手動WMS報告'),
('index.html', '搜索功能...', 'Search...', '検索...'),
('index.html', '请选择功能模块', 'Select a module', '機能モジュールを選択')
ON DUPLICATE KEY UPDATE en=VALUES(en), jp=VALUES(jp);
  """.trimIndent()
}
