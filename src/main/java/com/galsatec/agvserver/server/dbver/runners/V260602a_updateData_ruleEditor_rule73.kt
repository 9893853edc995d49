/*
 * Replaces the rule_editor row for rule73. run executes the delete and then the insert from ddl,
 * in that order, so a rerun leaves one fresh row that holds the JSON field layout for the rule. A
 * failing statement is logged and skipped.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 刷新 rule_editor 中 rule73（Rule73MobileShelvingRoadList）的配置样板：
 * 先删除旧记录，再插入新的配置。
 */
object V260602a_updateData_ruleEditor_rule73 : IPatchRunner {

    /**
     * Logs to the root Influx table under this object's simple class name; msg defaults to
     * "called".
     */
    private fun log(method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    /**
     * Matches on either key, so a row that carries only editid 73 or only ruleno rule73 is also
     * removed before the insert adds its replacement.
     */
    val sqlDelData = "DELETE FROM rule_editor WHERE editid = 73 OR ruleno = 'rule73';"

    /**
     * The config value is a JSON document inside a single-quoted SQL literal, so any single quote
     * added to it must be doubled.
     */
    val sqlUpdateData = """INSERT INTO rule_editor (editid, config, ruleno) VALUES(73, '{
  "ruleno": "rule73",
  "name": "Rule73MobileShelvingRoadList",
  "remark": "rule73 密集架巷道配置：AGV 进入/离开配置的巷道区域时向 WMS 发起通道请求；离开时可选用 closeshelfapi 关闭密集架。",
  "fields": [
    {
      "field": "wms",
      "label": "WMS 配置",
      "editor": "nestedObject",
      "required": true,
      "properties": [
        { "name": "wmshost", "label": "WMS 主机", "type": "string" },
        { "name": "wmsport", "label": "WMS 端口", "type": "number" },
        { "name": "wmsapi", "label": "通道请求 API", "type": "string" }
      ]
    },
    {
      "field": "roadlist",
      "label": "密集架巷道列表",
      "editor": "array",
      "required": true,
      "itemFields": [
        {
          "field": "roadno",
          "label": "巷道编号",
          "editor": "number",
          "required": true
        },
        {
          "field": "area",
          "label": "巷道区域",
          "editor": "Area2D",
          "required": true
        }
      ]
    }
  ]
}', 'rule73');
"""

    override fun ddl() = listOf(sqlDelData, sqlUpdateData)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Each statement runs in its own runCatching, so a failed delete still lets the insert
        // run, and errors become warnings instead of exceptions.
        ddl().forEach { sql -> runCatching { jdbc.execute(sql) }.onFailure { log("run", "WARNING ${it.message}") } }
    }

}
