/*
 * Replaces the rule editor definition for rule98 and adds translations for its texts. ddl() lists
 * three statements in a fixed order: delete, then insert, then translations. run() executes them
 * one by one without checking which tables exist. Each statement has its own try, so a failure is
 * logged as a warning and the next statement still runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260811a_updateData_ruleEditor_rule98 : IPatchRunner {

  private fun log(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
  }

  /**
   * The delete must come before the insert, so that any leftover row with editid 98 or ruleno
   * rule98 is gone before the new definition is written.
   */
  override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT, SQL_I18N)

  /**
   * Unlike the sys_i18n-only patches, a failure does not stop the sequence. If the delete fails,
   * the insert is still attempted, and its own error is only logged, so the rule table can stay
   * unchanged without run() reporting it.
   */
  override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
    ddl().forEach { sql ->
      try {
        jdbc.execute(sql)
      } catch (e: Throwable) {
        log("run", "WARNING ${e.message}")
      }
    }
  }

  /**
   * Matches on either identifier, so a row that kept the id but changed ruleno, or the reverse, is
   * removed too. Zero matching rows is not an error.
   */
  private val SQL_DEL = """
DELETE FROM rule_editor
WHERE editid = 98
   OR ruleno = 'rule98'
  """.trimIndent()

  /**
   * The config JSON sits inside a single-quoted SQL literal, so it must contain no single quote.
   * Each field entry gives its editor type, whether it is required and, for most, a default, for
   * example minRequestSeconds 15 or codeSplitter ';'. The remark and several labels reappear
   * verbatim as cn values in SQL_I18N.
   */
  private val SQL_INSERT = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES
(98,'{
    "ruleno": "rule98",
    "name": "Rule98ScanERPCode",
    "remark": "rule98 接驳库位扫码绑定 / 侧叉称重后分配库位：dst 命中 unknownCells 时拦截放货，同步请求 AllocPuttingLocation 获取真实库位。",
    "fields": [
        {
            "field": "name",
            "label": "规则名称",
            "editor": "string",
            "required": false
        },
        {
            "field": "unknownCells",
            "label": "未知库位关键字（逗号分隔）",
            "editor": "multiString",
            "required": true,
            "default": "UNKNOWN"
        },
        {
            "field": "boxCodePrefix",
            "label": "料箱码前缀（逗号分隔）",
            "editor": "multiString",
            "required": true,
            "default": "LX,BOX"
        },
        {
            "field": "codeSplitter",
            "label": "码分隔符",
            "editor": "string",
            "required": true,
            "default": ";"
        },
        {
            "field": "allowEmptyERPCode",
            "label": "允许空 ERP 码",
            "editor": "boolean",
            "required": false,
            "default": false
        },
        {
            "field": "allowZeroPalletWeight",
            "label": "允许 0kg 有效托（WeightStatus=1）",
            "editor": "boolean",
            "required": false,
            "default": true
        },
        {
            "field": "wmsHost",
            "label": "WMS/RGS 主机",
            "editor": "string",
            "required": true
        },
        {
            "field": "wmsPort",
            "label": "端口",
            "editor": "number",
            "required": true
        },
        {
            "field": "wmsUrl",
            "label": "Alloc 接口路径",
            "editor": "string",
            "required": true,
            "default": "/api/agv/AllocPuttingLocation"
        },
        {
            "field": "minRequestSeconds",
            "label": "最短请求间隔（秒）",
            "editor": "number",
            "required": true,
            "default": 15
        },
        {
            "field": "caller",
            "label": "调用方",
            "editor": "select",
            "required": false,
            "default": "wms",
            "options": [
                { "value": "wms", "label": "WMS（仅 APPCODE）" },
                { "value": "rgs", "label": "RGS（Bearer + TenantId）" }
            ]
        }
    ]
}','rule98');
  """.trimIndent()

  /**
   * INSERT IGNORE skips rows that already exist under the table's unique key instead of raising an
   * error, so reruns leave earlier translations untouched, unlike the en/jp overwrite in the other
   * patches. Every row uses page '-'.
   */
  private val SQL_I18N = """
INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES
	 ('rule98 接驳库位扫码绑定 / 侧叉称重后分配库位：dst 命中 unknownCells 时拦截放货，同步请求 AllocPuttingLocation 获取真实库位。','rule98 scan-bind / side-fork weigh then alloc: block put when dst matches unknownCells; sync AllocPuttingLocation for real destination.','rule98 接続ロケーション扫码バインド / サイドフォーク計量後割当: dst が unknownCells に一致時は置き禁止、AllocPuttingLocation で実庫位取得。','-'),
	 ('未知库位关键字（逗号分隔）','Unknown cell keywords (comma-separated)','未確定ロケーションキーワード（カンマ区切り）','-'),
	 ('料箱码前缀（逗号分隔）','Box code prefixes (comma-separated)','箱コード接頭辞（カンマ区切り）','-'),
	 ('允许空 ERP 码','Allow empty ERP code','空 ERP コードを許可','-'),
	 ('允许 0kg 有效托（WeightStatus=1）','Allow 0kg valid pallet (WeightStatus=1)','0kg 有効パレットを許可（WeightStatus=1）','-'),
	 ('WMS/RGS 主机','WMS/RGS host','WMS/RGS ホスト','-'),
	 ('Alloc 接口路径','Alloc API path','Alloc API パス','-'),
	 ('最短请求间隔（秒）','Min request interval (sec)','最短リクエスト間隔（秒）','-'),
	 ('WMS（仅 APPCODE）','WMS (APPCODE only)','WMS（APPCODE のみ）','-'),
	 ('RGS（Bearer + TenantId）','RGS (Bearer + TenantId)','RGS（Bearer + TenantId）','-');
  """.trimIndent() + "\n"
}
