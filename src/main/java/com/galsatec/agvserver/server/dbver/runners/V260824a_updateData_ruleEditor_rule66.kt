/*
 * Replaces the rule_editor row for rule66 with a fixed JSON form definition. It first deletes any
 * row with editid 66 or ruleno rule66, then inserts the new row. ddl lists both statements in that
 * order. Run executes them one at a time, logs a warning for each failure and carries on.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260824a_updateData_ruleEditor_rule66 : IPatchRunner {

    /**
     * Matching on either column also clears a row that shares only the id or only the rule number,
     * so the insert that follows finds no leftover row. Running the pair again replaces the row
     * instead of adding a second one.
     */
    private val SQL_DEL = // language=SQL
        """DELETE FROM rule_editor WHERE editid = 66 OR ruleno = 'rule66';"""

    /**
     * The config is JSON inside a single-quoted SQL literal, so its text must not contain single
     * quotes. Each entry of fields describes one editor input, and items holds the per-item inputs
     * such as area, angles, radar_length and radar_mode, each with its own default.
     */
    private val SQL_INSERT = // language=SQL
        """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(66,'{
    "ruleno": "rule66",
    "name": "Rule66ForceRadarLen",
    "remark": "rule66 强制雷达距离/避障模式：AGV在前往指定区域时，根据行驶方向强制设置雷达检测距离或避障模式。适用于狭窄通道、货架区域等特殊场景，通过角度判断行驶方向（角度差在允许误差内视为同方向）。",
    "fields": [
        {
            "field": "items",
            "editor": "array",
            "required": true,
            "label": "规则项列表",
            "itemFields": [
                {
                    "field": "name",
                    "editor": "string",
                    "required": false,
                    "label": "规则名称（如：左侧通道、入库方向）",
                    "default": ""
                },
                {
                    "field": "area",
                    "editor": "Area2D",
                    "required": true,
                    "label": "目标区域（AGV前往该区域内点时触发规则）"
                },
                {
                    "field": "angles",
                    "editor": "multiRobot",
                    "required": true,
                    "label": "触发角度列表（行驶方向角度，单位：度；逗号分隔，例 90,-90）"
                },
                {
                    "field": "length_flag",
                    "editor": "boolean",
                    "required": false,
                    "label": "启用雷达距离设置",
                    "default": true
                },
                {
                    "field": "radar_length",
                    "editor": "number",
                    "required": false,
                    "label": "雷达检测距离（米，如 1.4）",
                    "default": 0.3
                },
                {
                    "field": "mode_flag",
                    "editor": "boolean",
                    "required": false,
                    "label": "启用避障模式设置",
                    "default": false
                },
                {
                    "field": "radar_mode",
                    "editor": "select",
                    "required": false,
                    "label": "避障模式",
                    "default": 1,
                    "options": [
                        { "label": "开避障高速 (1)", "value": 1 },
                        { "label": "关避障高速 (0)", "value": 0 },
                        { "label": "开避障-动态避障区 (97)", "value": 97 },
                        { "label": "开避障低速 (98)", "value": 98 },
                        { "label": "关避障低速 (99)", "value": 99 }
                    ]
                }
            ]
        }
    ]
}','rule66');"""

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = log("run", msg)
        // The delete must run before the insert. If the delete fails it is only logged, and the
        // insert still runs; if that then fails on an existing row, that failure is also only
        // logged.
        for (sql in arrayOf(SQL_DEL, SQL_INSERT)) {
            runCatching { jdbc.execute(sql) }
                .onFailure { runLog("WARNING ${it.message}") }
        }
    }
}
