/*
 * Replaces the rule-editor definition for rule 114 in the rule_editor table. A delete clears any
 * existing row, then an insert writes a fresh row whose config JSON describes the rule and its
 * editable fields. ddl() and run() use the same two statements in the same order, and the delete
 * must come first so that re-running leaves a single row for rule 114.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260903a_updateData_ruleEditor_rule114 : IPatchRunner {

    /**
     * Writes to the root Influx table and tags each entry with this object's simple class name and
     * the given method name. The message defaults to "called".
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    /**
     * The OR matches either key, so a row whose editid is 114 or whose ruleno is rule114 is
     * removed even if the other column differs.
     */
    private val SQL_DEL = """
DELETE FROM rule_editor WHERE editid = 114 OR ruleno = 'rule114';
    """.trimIndent()

    /**
     * The JSON config sits inside a single-quoted SQL literal, so an unescaped single quote added
     * to the remark or labels would end the literal early.
     */
    private val SQL_INSERT = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES
(114,'{
    "ruleno": "rule114",
    "name": "Rule114SlowDownSpeedWhenCarrying",
    "remark": "rule114 载物行驶时调整移动速度（典型用法是减速，delta 为负；也支持配正值提速）。仅当车上载有货物时生效，按车型 models 与任务类型 tasks 过滤（任一为空即不限制）。改速后值会夹在 [minspeed, maxspeed] 之间，并兜底在 0.05~2.0 米/秒；变化不足 0.01 米/秒视为无变化不改速。",
    "fields": [
        {
            "field": "name",
            "label": "自定义名称",
            "editor": "string",
            "required": false
        },
        {
            "field": "enabled",
            "label": "是否启用",
            "editor": "boolean",
            "required": false,
            "default": true
        },
        {
            "field": "models",
            "label": "适用车型ID（逗号分隔，空=全部车型）",
            "editor": "multiRobot",
            "required": false,
            "default": ""
        },
        {
            "field": "tasks",
            "label": "适用任务类型（参考 TaskModelCode，逗号分隔，空=不限）",
            "editor": "multiString",
            "required": false,
            "default": ""
        },
        {
            "field": "delta",
            "label": "速度调整值（+增加/-减少，单位米/秒）",
            "editor": "number",
            "required": true,
            "default": 0.0
        },
        {
            "field": "minspeed",
            "label": "最小速度限制（米/秒）",
            "editor": "number",
            "required": true,
            "default": 0.1
        },
        {
            "field": "maxspeed",
            "label": "最大速度限制（米/秒）",
            "editor": "number",
            "required": true,
            "default": 1.0
        }
    ]
}','rule114');
    """.trimIndent()

    /**
     * Keep this list in the same order as the one in run(), with the delete before the insert.
     */
    override fun ddl(): List<String> {
        return listOf(SQL_DEL, SQL_INSERT)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Every message logged from run() is tagged with the method name "run".
        fun _log(msg: Any?) = log("run", msg)

        // Each statement runs on its own; a failure is logged as a warning and the next one still runs.
        listOf(SQL_DEL, SQL_INSERT).forEach {
            // Both statements are fixed strings, so they are executed directly without bind
            // parameters.
            runCatching { jdbc.execute(it) }.onFailure { _log("WARNING ${it.message}") }
        }
    }
}
