/*
 * Replaces the rule_editor definitions of rules 24, 46 and 47. It deletes every row whose editid
 * or ruleno matches any of the three, then reinserts all three in one multi-row INSERT. ddl()
 * exposes the same two statements that run() executes, in the same order. Each statement goes
 * separately through JdbcTemplate, and a failure is only written to the Influx log.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260507a_updateData_ruleEditor_rule24_46_47 : IPatchRunner {

    /**
     * Writes to the root Influx table, tagged with the object's simple class name and the method
     * name. msg defaults to "called".
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    /**
     * Clears all three rules in one statement; either key alone is enough to match. For example, a
     * row with editid 24 but a different ruleno is still removed.
     */
    val sqlDelData = """DELETE FROM rule_editor WHERE editid in (46, 47,24) OR ruleno in ('rule46', 'rule47','rule24');""".trimIndent()

    /**
     * The three rows are inserted by one statement, so they go in together or not at all. Rules 46
     * and 47 each hold a "rulelist" array whose itemFields describe one rule entry with Area2D or
     * Point2D editors. Rule24 pairs a top-level "name" with an "items" array whose elements nest a
     * further "points" array of x/y numbers. Every JSON text sits inside a single-quoted SQL
     * literal, so any apostrophe added to it must be doubled.
     */
    val sqlUpdateData = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES
(46, '{
    "ruleno": "rule46",
    "name": "Rule46MapFriendsAsObstacle",
    "remark": "如果：A车位于某地 则：将某个范围内的友车 视作静态障碍物",
    "fields": [
        {
            "field": "rulelist",
            "editor": "array",
            "required": true,
            "label": "规则列表",
            "itemFields": [
                {
                    "field": "name",
                    "editor": "string",
                    "required": true,
                    "label": "规则名称",
                    "default": ""
                },
                {
                    "field": "myarea",
                    "editor": "Area2D",
                    "required": true,
                    "label": "我的位置"
                },
                {
                    "field": "friendarea",
                    "editor": "Area2D",
                    "required": true,
                    "label": "友车位置"
                },
                {
                    "field": "seconds",
                    "editor": "number",
                    "required": true,
                    "label": "发呆时间（秒）",
                    "default": 3
                }
            ]
        }
    ]
}', 'rule46'),
(47, '{
    "ruleno": "rule47",
    "name": "Rule47PathDisabledByFriends",
    "remark": "如果：友车位于某些区域 则：禁止某些路径通行 用处：防止对头冲突",
    "fields": [
        {
            "field": "rulelist",
            "editor": "array",
            "required": true,
            "label": "规则列表",
            "itemFields": [
                {
                    "field": "name",
                    "editor": "string",
                    "required": true,
                    "label": "业务名称",
                    "default": ""
                },
                {
                    "field": "myarea",
                    "editor": "Area2D",
                    "required": true,
                    "label": "当前小车位置"
                },
                {
                    "field": "friendarea",
                    "editor": "Area2D",
                    "required": true,
                    "label": "友车位置"
                },
                {
                    "field": "from",
                    "editor": "Point2D",
                    "required": true,
                    "label": "出发点"
                },
                {
                    "field": "to",
                    "editor": "Point2D",
                    "required": true,
                    "label": "到达点"
                }
            ]
        }
    ]
}', 'rule47'),
	 (24,'{
  "ruleno": "rule24",
  "name": "Rule24BlockRotation",
  "remark": "阻挡旋转配置：定义AGV在特定位置的旋转阻挡区域，防止旋转时发生碰撞",
  "fields": [
  	{
          "field": "name",
          "editor": "string",
          "required": true,
          "label": "阻挡名称"
        },
    {
      "field": "items",
      "editor": "array",
      "required": true,
      "label": "阻挡旋转列表",
      "itemFields": [
        {
          "field": "position",
          "editor": "Point2D",
          "required": true,
          "label": "位置坐标"
        },
        {
          "field": "points",
          "editor": "array",
          "required": true,
          "label": "阻挡点列表",
          "itemFields": [
            {
              "field": "x",
              "editor": "number",
              "required": true,
              "label": "X坐标"
            },
            {
              "field": "y",
              "editor": "number",
              "required": true,
              "label": "Y坐标"
            }
          ]
        }
      ]
    }
  ]
}','rule24');

""".trimIndent()

    /**
     * Must stay in sync with the statement list in run(): same statements, same order.
     */
    override fun ddl(): List<String> {
        return listOf(sqlDelData, sqlUpdateData)
    }

    /**
     * The delete runs first so that the insert replaces the three rules instead of duplicating
     * them.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) {
            log("run", msg)
        }

        val ss = arrayOf(sqlDelData, sqlUpdateData)
        for (sql in ss) {
            // a failing statement is only logged; the remaining ones still run
            runCatching {
                jdbc.execute(sql)
            }.onFailure {
                _log("WARNING ${it.message}")
            }
        }
    }
}
