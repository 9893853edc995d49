/*
 * Rewrites the rule_editor row for rule85: any row with that editid or ruleno is deleted, then one
 * row holding the JSON field schema is inserted. ddl returns the same two statements that run
 * executes, in the same order. Failures go to the Influx log helper rather than to the caller.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

// editid = 85, ruleno = rule85 - Rule85 AutoReset : 机器人上线后自动发送 ErrorResetCmd 复位
// 当小车处于 RESPECTED 状态，且底盘为 idle/notavailable、举升为 error/notavailable 时
// 若 robotId 在配置 robots 内且当前位置落在 area 区域内，则按 retry_interval_seconds 间隔重试发送复位指令。
object V260710a_updateData_ruleEditor_rule85 : IPatchRunner {
    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this.javaClass.simpleName, method, msg)

    /**
     * Matching either key also clears a row that holds only one of them, so a rerun replaces the
     * row instead of colliding with it.
     */
    private val SQL_DEL = "DELETE FROM rule_editor WHERE editid = 85 OR ruleno = 'rule85';"

    /**
     * The JSON sits inside a single-quoted SQL literal, so an apostrophe anywhere in it would end
     * the literal early and break the statement.
     */
    private val SQL_INSERT = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(85,'{
    "ruleno": "rule85",
    "name": "Rule85AutoResetAfterOnline",
    "remark": "rule85 用于机器人开机上线后自动发送 ErrorResetCmd 复位。当小车处于 RESPECTED 状态，且底盘为 idle/notavailable、举升为 error/notavailable 时，若 robotId 在配置的 robots 列表内且当前位置落在 area 区域内，则按 retry_interval_seconds 间隔重试发送复位指令。",
    "fields": [
        {
            "field": "rulelist",
            "label": "自动复位规则列表",
            "editor": "array",
            "required": true,
            "itemFields": [
                {
                    "field": "robots",
                    "label": "适用机器人编号（逗号分隔）",
                    "editor": "multiRobot",
                    "required": true
                },
                {
                    "field": "area",
                    "label": "适用区域",
                    "editor": "Area2D",
                    "required": true
                },
                {
                    "field": "retry_interval_seconds",
                    "label": "重试间隔（秒）",
                    "editor": "number",
                    "required": true,
                    "default": 60
                }
            ]
        }
    ]
}','rule85');"""

    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for (sql in listOf(SQL_DEL, SQL_INSERT)) {
            // Each statement is caught on its own: a failed delete is logged as a WARNING and the
            // insert still runs, and no exception reaches the caller.
            runCatching {
                jdbc.execute(sql)
            }.onFailure { runLog("WARNING ${it.message}") }
        }
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
