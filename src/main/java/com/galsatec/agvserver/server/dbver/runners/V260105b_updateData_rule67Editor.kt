/*
 * Replaces the rule_editor row for rule 67 with a JSON form config: a required array of items,
 * each needing a name, a charging-area list and a robot list. run deletes editid 67 and then
 * inserts the new row, the same two statements ddl reports, in the same order.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 1、为ruleeditor表插入rule67规则的数据（编号67）
 */
object V260105b_updateData_rule67Editor : IPatchRunner {

  /**
   * Writes to the root Influx table with this object's simple class name as the source; msg
   * defaults to "called".
   */
  private fun log(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
  }

  /**
   * Deleting first means a re-run ends with one editid 67 row instead of adding another.
   */
  val sqlDelData = """
    DELETE FROM rule_editor WHERE editid in (67);
    """.trimIndent()
  val sqlUpdateData = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES(67, '{
  "ruleno": "rule67",
  "name": "Rule67CharingAreaBinding",
  "remark": "rule67配置小车与充电区的绑定关系",
  "fields": [
    {
      "field": "items",
      "label": "绑定配置列表",
      "editor": "array",
      "required": true,
      "itemFields": [
        {
          "field": "name",
          "label": "配置名称",
          "editor": "string",
          "required": true
        },
        {
          "field": "arealist",
          "label": "充电区域列表",
          "editor": "areaList",
          "required": true
        },
        {
          "field": "robotlist",
          "label": "小车列表，例 1,2 （英文逗号）",
          "editor": "multiRobot",
          "required": true
        }
      ]
    }
  ]
}', 'rule67');

    """.trimIndent()


  override fun ddl(): List<String> = listOf(sqlDelData, sqlUpdateData)

  /**
   * Each statement is caught on its own, so a failed delete still lets the insert run, and SQL
   * errors are only logged as warnings, never thrown to the caller.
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
