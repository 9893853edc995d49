/*
 * Replaces the rule editor entry for rule77 by deleting any existing row and then inserting a new
 * one whose config is a JSON form schema. The schema describes a list of alarm items. Each item
 * has timing fields, two flags that count offline or unavailable states as errors, a
 * sliding-window filter, nested speaker settings and monitored areas. run executes the delete and
 * then the insert, in that order, and ddl exposes the same two statements in the same order.
 * Failures are only logged, so the patch never aborts on either statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260519b_updateData_ruleEditor_rule77 : IPatchRunner {

    /**
     * Matches on either key, so a row holding id 77 under another rule name, or rule77 stored
     * under another id, is removed. After a successful insert the table holds one row for this
     * rule, so the patch can be rerun without creating duplicates.
     */
    val sqlDelData = """DELETE FROM rule_editor WHERE editid = 77 OR ruleno = 'rule77';""".trimIndent()
    /**
     * trimIndent strips the shared leading indentation, and the JSON keeps its relative nesting.
     * The editid and ruleno columns repeat values found inside the JSON (77 and rule77), so
     * changing one means changing both. Each field carries an editor type, a required flag and,
     * for most leaf fields, a default: for example 10 s between different messages, 300 s before
     * the same message repeats, and 3 errors within a 15 s window.
     */
    val sqlUpdateData = """
    INSERT INTO rule_editor (editid, config, ruleno) VALUES(77, '{
      "ruleno": "rule77",
      "name": "Rule77NetworkSpeaker",
      "remark": "rule77 小车在指定区域内发生异常（故障/离线/不可用）时，通过网络音箱播报告警。interval_seconds 为不同语音的最小间隔；repeat_seconds 为相同语音的重复周期；filter_seconds/filter_times 为滑动窗口内连续异常次数判定。",
      "fields": [
        {
          "field": "items",
          "label": "告警配置列表",
          "editor": "array",
          "required": true,
          "itemFields": [
            {
              "field": "interval_seconds",
              "label": "不同告警语音最小间隔(秒)",
              "editor": "number",
              "required": true,
              "default": 10
            },
            {
              "field": "repeat_seconds",
              "label": "相同告警重复播放周期(秒)",
              "editor": "number",
              "required": true,
              "default": 300
            },
            {
              "field": "of_is_error",
              "label": "离线视为异常",
              "editor": "boolean",
              "required": false,
              "default": false
            },
            {
              "field": "na_is_error",
              "label": "不可用视为异常",
              "editor": "boolean",
              "required": false,
              "default": false
            },
            {
              "field": "filter_seconds",
              "label": "异常判定滑动窗口(秒)",
              "editor": "number",
              "required": true,
              "default": 15
            },
            {
              "field": "filter_times",
              "label": "窗口内异常次数阈值",
              "editor": "number",
              "required": true,
              "default": 3
            },
            {
              "field": "speakers",
              "label": "网络音箱列表",
              "editor": "array",
              "required": true,
              "itemFields": [
                {
                  "field": "url",
                  "label": "接口地址",
                  "editor": "string",
                  "required": true,
                  "default": "http://172.16.0.0/v1/speech"
                },
                {
                  "field": "vcn",
                  "label": "发音人",
                  "editor": "string",
                  "required": false,
                  "default": "xiaoyan"
                },
                {
                  "field": "speed",
                  "label": "语速",
                  "editor": "number",
                  "required": false,
                  "default": 40
                },
                {
                  "field": "volume",
                  "label": "音量",
                  "editor": "number",
                  "required": false,
                  "default": 85
                },
                {
                  "field": "rdn",
                  "label": "数字发音",
                  "editor": "string",
                  "required": false,
                  "default": "0"
                },
                {
                  "field": "rcn",
                  "label": "英文发音",
                  "editor": "string",
                  "required": false,
                  "default": "0"
                },
                {
                  "field": "reg",
                  "label": "英文发音方式",
                  "editor": "string",
                  "required": false,
                  "default": "0"
                },
                {
                  "field": "sync",
                  "label": "同步播放",
                  "editor": "boolean",
                  "required": false,
                  "default": false
                },
                {
                  "field": "queue",
                  "label": "队列播放",
                  "editor": "boolean",
                  "required": false,
                  "default": true
                },
                {
                  "field": "prompt",
                  "label": "提示音",
                  "editor": "boolean",
                  "required": false,
                  "default": true
                }
              ]
            },
            {
              "field": "areas",
              "label": "监控区域列表",
              "editor": "array",
              "required": true,
              "itemFields": [
                {
                  "field": "name",
                  "label": "区域名称(播报用)",
                  "editor": "string",
                  "required": true,
                  "default": "充电区,充电区"
                },
                {
                  "field": "area",
                  "label": "区域范围",
                  "editor": "Area2D",
                  "required": true
                }
              ]
            }
          ]
        }
      ]
    }', 'rule77');

""".trimIndent()

    /**
     * Lists the same statements that run executes, in the same order, so both must be edited
     * together.
     */
    override fun ddl(): List<String> = listOf(sqlDelData, sqlUpdateData)

    /**
     * The tables map is not consulted, and both statements run unconditionally.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Each statement gets its own runCatching, so a failed delete still lets the insert run,
        // and no exception reaches the caller. Only the exception message is logged.
        arrayOf(sqlDelData, sqlUpdateData).forEach { sql ->
            runCatching {
                jdbc.execute(sql)
            }.onFailure { e ->
                log("run", "WARNING ${e.message}")
            }
        }
    }

    /**
     * Sends the method name and message to InfluxLogger under the root table, tagged with this
     * object's simple class name.
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }
}
