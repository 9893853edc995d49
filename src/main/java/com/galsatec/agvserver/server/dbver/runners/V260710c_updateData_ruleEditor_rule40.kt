/*
 * Replaces the rule_editor row for rule40 with a JSON schema for an arealist. Each item in that
 * list carries a name, a pool list, an Area2D range and a numeric priority. run executes the
 * delete and insert that ddl lists, in that order, logging any failure as a warning and
 * continuing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

// editid = 40, ruleno = rule40 - Rule40ParkingAreaPool 泊车区域运单池
object V260710c_updateData_ruleEditor_rule40 : IPatchRunner {
    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this.javaClass.simpleName, method, msg)

    /**
     * Because the delete matches editid 40 or ruleno rule40, the insert below finds neither key in
     * use, provided the delete succeeded.
     */
    val sqlDelData = "DELETE FROM rule_editor WHERE editid = 40 OR ruleno = 'rule40';"
    val sqlUpdateData = """INSERT INTO rule_editor (editid, config, ruleno) VALUES(40, '{
  "ruleno": "rule40",
  "name": "Rule40ParkingAreaPool",
  "remark": "Rule40规则用于管理泊车区域的运单池分配规则，可以设置多个泊车区域及其对应的运单池和优先级，区域重叠时按优先级数值从小到大匹配。",
  "fields": [
    {
      "field": "arealist",
      "editor": "array",
      "required": true,
      "label": "泊车区域列表",
      "itemFields": [
        {
          "field": "name",
          "editor": "string",
          "required": true,
          "label": "泊车区名称（例如：LD01泊车区、一期泊车区）"
        },
        {
          "field": "poollist",
          "editor": "multiSelect",
          "required": true,
          "label": "运单池ID列表"
        },
        {
          "field": "area",
          "editor": "Area2D",
          "required": true,
          "label": "泊车区域范围（x0,y0为左下角坐标，x1,y1为右上角坐标）"
        },
        {
          "field": "priority",
          "editor": "number",
          "required": true,
          "label": "优先级数值（数值越小优先级越高，重叠区域优先匹配数值小的区域）"
        }
      ]
    }
  ]
}', 'rule40');
"""

    override fun ddl(): List<String> {
        return listOf(sqlDelData, sqlUpdateData)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for (sql in listOf(sqlDelData, sqlUpdateData)) {
            // A failing statement is only logged and run returns normally, so a failed insert
            // after a successful delete leaves no rule40 row at all.
            runCatching {
                jdbc.execute(sql)
            }.onFailure { runLog("WARNING ${it.message}") }
        }
    }

    private fun runLog(msg: Any?) =
        log("run", msg)
}
