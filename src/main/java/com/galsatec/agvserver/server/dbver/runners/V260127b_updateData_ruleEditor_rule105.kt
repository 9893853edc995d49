/*
 * Replaces the rule_editor row with editid 105 by a rule105 config describing a required array of
 * deny entries, each pairing order types with a list of vehicles. run deletes and then inserts,
 * the same two statements ddl returns, logging but not rethrowing any SQL failure.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 为rule_editor表插入rule105规则的数据（编号105）
 */
object V260127b_updateData_ruleEditor_rule105 : IPatchRunner {

  private fun log(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
  }

  /**
   * Unlike the rule106 patch, this deletes by editid, so a rule105 row stored under another editid
   * is not removed.
   */
  val sqlDelData = """
    DELETE FROM rule_editor WHERE editid in (105);
    """.trimIndent()
  /**
   * bizflag is a multi-select defaulting to 101, and denyVehicleList uses the multiRobot editor.
   */
  val sqlUpdateData = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES(105, '{
  "ruleno": "rule105",
  "name": "Rule105TaskDenyFilter",
  "remark": "Rule105规则: 运单类型+车辆列表拦截过滤。",
  "fields": [
    {
      "field": "items",
      "editor": "array",
      "required": true,
      "label": "拦截配置",
      "itemFields": [
        {
          "field": "bizflag",
          "editor": "multiSelect",
          "required": true,
          "label": "运单类型",
          "default": 101
        },
        {
          "field": "denyVehicleList",
          "editor": "multiRobot",
          "required": true,
          "label": "拦截车辆ID列表（逗号分隔）",
          "default": ""
        }
      ]
    }
  ]
}', 'rule105');

    """.trimIndent()

  /**
   * 将删除和插入语句添加至ddl列表中，不能有缺、多、错！
   */
  override fun ddl(): List<String> = listOf(sqlDelData, sqlUpdateData)

  /**
   * A failed delete is only logged, and the insert is still attempted.
   */
  override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
    listOf(sqlDelData, sqlUpdateData).forEach { sql ->
      runCatching {
        jdbc.execute(sql)
      }.onFailure {
        runLog("WARNING ${it.message}")
      }
    }
  }
  private fun runLog(msg: Any?) = log("run", msg)
}
