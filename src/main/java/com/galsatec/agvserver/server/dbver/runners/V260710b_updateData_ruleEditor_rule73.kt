/*
 * Replaces the rule_editor row for rule73 with a JSON schema for two fields: a nested wms settings
 * object with default values, and a roadlist array of numbered Area2D regions. ddl and run share
 * the same delete-then-insert pair. run logs each statement's failure as a warning instead of
 * throwing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

// editid = 73, ruleno = rule73 - Rule73MobileShelvingRoadList 密集架巷道配置
object V260710b_updateData_ruleEditor_rule73 : IPatchRunner {
    /**
     * Entries go to the root Influx table with id -1 and this object's simple class name as the
     * source; msg defaults to the text called.
     */
    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this.javaClass.simpleName, method, msg)

    val sqlDelData="DELETE FROM rule_editor WHERE editid = 73 OR ruleno = 'rule73';"
    /**
     * No dollar sign appears in this raw string; Kotlin would treat a $ followed by a name as a
     * template and splice a value into the SQL.
     */
    val sqlUpdateData="""INSERT INTO rule_editor (editid, config, ruleno) VALUES(73, '{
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
        { "name": "wmshost", "label": "WMS 主机", "type": "string", "default": "192.168.7.200" },
        { "name": "wmsport", "label": "WMS 端口", "type": "number", "default": 48080 },
        { "name": "wmsapi", "label": "通道请求 API", "type": "string", "default": "/wms/api/agv/PassageRequest" },
        { "name": "closeshelfapi", "label": "关闭请求 API", "type": "string", "default": "/wms/api/agv/closeShelf" },
        { "name": "usingcloseapi", "label": "是否使用关闭请求", "type": "boolean", "default": false },
        { "name": "post2close", "label": "是否使用Post关闭请求", "type": "boolean", "default": true }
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

    override fun ddl(): List<String> {
        return listOf(sqlDelData, sqlUpdateData)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The delete must run first; in the reverse order it would remove the row just inserted.
        for(sql in listOf(sqlDelData, sqlUpdateData)) {
            // Failures of either statement are swallowed after logging, so the patch never aborts
            // here.
            runCatching {
                jdbc.execute(sql)
            }.onFailure { runLog("WARNING ${it.message}") }
        }
    }

    private fun runLog(msg: Any?) =
        log("run", msg)
}
