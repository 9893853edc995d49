/*
 * Patch runner that replaces rule_editor row 102 by deleting it by editid and inserting it again
 * with its JSON config. run() executes the statements that ddl() returns, in the same order, and
 * catches and logs each failure separately.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V251219a_updateData_ruleEditor : IPatchRunner {
    val sqlDelData = "DELETE FROM rule_editor WHERE editid in (102);"

    /**
     * The config string is a form definition for rule102 with four required fields: name, area,
     * height and miss, where height and miss are numbers with defaults 0.0 and 0.05.
     */
    val sqlUpdateData = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES(102, '{
  "ruleno": "rule102",
  "name": "Rule102LiftBeforeRotate",
  "remark": "Rule102规则:指定区域内 举升或旋转之前 确保举升高度安全。",
  "fields": [
    {
      "field": "name",
      "editor": "string",
      "required": true,
      "label": "自定义名称"
    },
    {
      "field": "area",
      "editor": "Area2D",
      "required": true,
      "label": "选择区域"
    },
    {
      "field": "height",
      "editor": "number",
      "required": true,
      "label": "高度",
      "default": 0.0
    },
    {
      "field": "miss",
      "editor": "number",
      "required": true,
      "label": "误差",
      "default": 0.05
    }
    
  ]
}', 'rule102');

""".trimIndent()

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(
            sqlDelData ,
            sqlUpdateData
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)
        arrayOf(sqlDelData, sqlUpdateData).forEach {
            // A failure is logged as a warning and the next statement still runs, so a failed
            // delete does not block the insert.
            runCatching {
                jdbc.execute(it)
            }.onFailure { e -> _log("WARNING ${e.message}") }
        }
    }
}
