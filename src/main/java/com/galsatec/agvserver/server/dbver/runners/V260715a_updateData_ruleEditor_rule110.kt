/*
 * Replaces the rule110 row in rule_editor with a fresh definition. run first deletes any row
 * matching editid 110 or ruleno 'rule110', then inserts a row whose config JSON describes the
 * rule's editable fields, such as area, heightMin, heightMax, miss and lift_timeout_s. Because the
 * delete comes before the insert, running the step again leaves one copy instead of adding
 * another. The table metadata map is not consulted.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260715a_updateData_ruleEditor_rule110: IPatchRunner {

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    private val SQL_DEL = "DELETE FROM rule_editor WHERE editid = 110 OR ruleno = 'rule110';"

    /**
     * trimIndent only drops the blank first and last lines here. The INSERT line starts at column
     * zero, so the common indent is zero and the JSON keeps its own indentation.
     */
    private val SQL_INSERT = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES
(110,'{
    "ruleno": "rule110",
    "name": "Rule110ForkHeightZone",
    "remark": "rule110 货叉高度区域：发车前检查本段最短路径是否途经限高区；高度未达标则停步调叉后再前进。多区限高无交集时拒放行并告警，须在地图两区之间配置停车检查点分段。误差用于判定货叉高度是否合规；车体上报高度与 RCS 目标存在标定/换算偏差，现场建议误差 ≥ 0.15 米。",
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
            "field": "area",
            "label": "选择区域",
            "editor": "Area2D",
            "required": true
        },
        {
            "field": "heightMin",
            "label": "最低高度（米）",
            "editor": "number",
            "required": true,
            "default": 0.0
        },
        {
            "field": "heightMax",
            "label": "最高高度（米）",
            "editor": "number",
            "required": true,
            "default": 10.0
        },
        {
            "field": "miss",
            "label": "误差（米）",
            "editor": "number",
            "required": false,
            "default": 0.15
        },
        {
            "field": "lift_timeout_s",
            "label": "举升超时（秒）",
            "editor": "number",
            "required": false,
            "default": 30
        }
    ]
}','rule110');
""".trimIndent()

    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Each statement gets its own runCatching, so a failed delete is logged and the insert is
        // still attempted. The array order puts the delete first.
        for (sql in arrayOf(SQL_DEL, SQL_INSERT)) {
            runCatching { jdbc.execute(sql) }
                .onFailure { log("run", "WARNING ${it.message}") }
        }
    }
}
