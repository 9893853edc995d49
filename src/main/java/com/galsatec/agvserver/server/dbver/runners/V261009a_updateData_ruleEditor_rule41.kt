/*
 * Resets the rule_editor row for rule41 to a JSON form with one required array field, rulelist.
 * Each rulelist item carries a name, two multi-select business-type lists, a 2D area and three
 * optional sort flags. The old row is deleted first and the new one inserted, both as plain SQL
 * strings run through JdbcTemplate. run builds its own array rather than calling ddl(), so the two
 * lists must be kept in the same order by hand.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 重置 rule_editor 中 rule41 出库区域货架订单合并规则的元数据 JSON，
 * 包含排序字段（sort_by_priority / sort_by_taskid / sort_by_distance）的配置。
 */
object V261009a_updateData_ruleEditor_rule41 : IPatchRunner {

    /**
     * Logs to the root Influx table, tagged with this object's simple class name and the method
     * label; msg defaults to "called".
     */
    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = log("run", msg)

        // Each statement runs on its own, and a Throwable is caught and logged as a WARNING, so a
        // failed DELETE does not stop the INSERT.
        arrayOf(SQL_DEL, SQL_INSERT).forEach {
            try {
                jdbc.execute(it)
            } catch (e: Throwable) {
                runLog("WARNING ${e.message}")
            }
        }
    }

    override fun ddl(): List<String> {
        return listOf(
            SQL_DEL,
            SQL_INSERT
        )
    }

    /**
     * Matching on editid OR ruleno removes a row keyed by either value, so no older rule41 row
     * survives next to the new one.
     */
    private val SQL_DEL = """
            DELETE FROM rule_editor WHERE editid = 41 OR ruleno = 'rule41';
        """.trimIndent()

    /**
     * The sort flags default to sort_by_priority true, sort_by_taskid true and sort_by_distance
     * false. Single quotes inside the JSON would end the SQL literal.
     */
    private val SQL_INSERT = """
            INSERT INTO rule_editor (editid, config, ruleno) VALUES
            (41, '{
              "ruleno": "rule41",
              "name": "Rule41OutboundMerge",
              "remark": "Rule41规则用于管理出库区域的订单合并规则，可以设置多个出库口及其业务类型。",
              "fields": [
                {
                  "field": "rulelist",
                  "editor": "array",
                  "required": true,
                  "label": "出库区域货架",
                  "itemFields": [
                    {
                      "field": "name",
                      "editor": "string",
                      "required": true,
                      "label": "出库名(可随意：例如OUT01)"
                    },
                    {
                      "field": "curbizlist",
                      "editor": "multiSelect",
                      "required": true,
                      "label": "出库业务类型"
                    },
                    {
                      "field": "optbizlist",
                      "editor": "multiSelect",
                      "required": true,
                      "label": "出库业务类型"
                    },
                    {
                      "field": "area",
                      "editor": "Area2D",
                      "required": true,
                      "label": "合并出库"
                    },
                    {
                      "field": "sort_by_priority",
                      "editor": "boolean",
                      "required": false,
                      "label": "是否按优先级排序（默认开启）",
                      "default": true
                    },
                    {
                      "field": "sort_by_taskid",
                      "editor": "boolean",
                      "required": false,
                      "label": "是否按任务ID排序（默认开启）",
                      "default": true
                    },
                    {
                      "field": "sort_by_distance",
                      "editor": "boolean",
                      "required": false,
                      "label": "是否按距离排序（默认关闭）",
                      "default": false
                    }
                  ]
                }
              ]
            }', 'rule41');
        """.trimIndent()
}
