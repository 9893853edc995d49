/*
 * Replaces the rule_editor rows for rule104 and rule120 with JSON configs that describe each
 * rule's editable fields. run executes a delete followed by the two inserts, one statement at a
 * time. Any failure is logged as a warning instead of thrown, so a failed statement does not stop
 * the later ones. ddl returns the same three statements in the same order.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V261109a_updateData_ruleEditor_rule104_120_profile : IPatchRunner {// Add shelf height micro-adjust rule parameters and profile-number send rule

    /**
     * Writes the message to the Influx root table with -1 and this object's simple class name as
     * the source, tagged with the calling method's name.
     */
    private fun log(method: String, msg: Any = "called"){
        InfluxLogger.log(InfluxTable.root,-1,this::class.java.simpleName,method,msg)
    }

    private fun runLog(msg: Any){ log("run",msg) }

    /**
     * Matches on editid or ruleno, so a leftover row that carries only one of the two keys is also
     * removed before the inserts write both.
     */
    private val SQL_DEL = """
        DELETE FROM rule_editor WHERE editid IN (104, 120) OR ruleno IN ('rule104', 'rule120');
    """.trimIndent()

    /**
     * The JSON config is a single-quoted SQL literal, so it must contain no unescaped apostrophe.
     * Because the body starts at column zero, trimIndent only drops the blank first and last lines
     * and keeps the JSON indentation as written.
     */
    private val SQL_INSERT_104 = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES
(104,'{
    "ruleno": "rule104",
    "name": "Rule104ShelfHeightAdjust",
    "remark": "rule104用于货架区域高层微调，支持对指定区域内的AGV进行高度方向的微调补偿。",
    "fields": [
        {
            "field": "items",
            "label": "微调配置列表",
            "editor": "array",
            "required": true,
            "itemFields": [
                {
                    "field": "name",
                    "label": "配置名称",
                    "editor": "string",
                    "required": true
                },
                {
                    "field": "area",
                    "label": "目标区域",
                    "editor": "Area2D",
                    "required": true
                },
                {
                    "field": "h0",
                    "label": "高度起始值/米",
                    "editor": "number",
                    "required": true
                },
                {
                    "field": "h1",
                    "label": "高度结束值/米",
                    "editor": "number",
                    "required": true
                },
                {
                    "field": "deltax",
                    "label": "X方向微调量/米",
                    "editor": "number",
                    "required": true
                },
                {
                    "field": "deltay",
                    "label": "Y方向微调量/米",
                    "editor": "number",
                    "required": true
                },
                {
                    "field": "deltaz",
                    "label": "Z方向微调量/米",
                    "editor": "number",
                    "required": true
                }
            ]
        }
    ]
}','rule104');
    """.trimIndent()

    /**
     * Same item layout as rule104, except the three delta fields are replaced by a profile number
     * that is not required and defaults to 0.
     */
    private val SQL_INSERT_120 = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES
(120,'{
    "ruleno": "rule120",
    "name": "Rule120ProfileNoWhenCellHigh",
    "remark": "rule120 按取放货片区 + 库位高度选择参数集：命中后把 profile 注入 take-box/release-box 指令，由车端按对应参数集执行动作。",
    "fields": [
        {
            "field": "items",
            "label": "参数集配置列表",
            "editor": "array",
            "required": true,
            "itemFields": [
                {
                    "field": "name",
                    "label": "配置名称",
                    "editor": "string",
                    "required": true
                },
                {
                    "field": "area",
                    "label": "目标区域",
                    "editor": "Area2D",
                    "required": true
                },
                {
                    "field": "h0",
                    "label": "高度起始值/米",
                    "editor": "number",
                    "required": true
                },
                {
                    "field": "h1",
                    "label": "高度结束值/米",
                    "editor": "number",
                    "required": true
                },
                {
                    "field": "profile",
                    "label": "参数集编号（0-默认）",
                    "editor": "number",
                    "required": false,
                    "default": 0
                }
            ]
        }
    ]
}','rule120');
    """.trimIndent()

    /**
     * Each statement is wrapped separately, and an error is logged as a WARNING with its message
     * and then swallowed. run returns normally even if all three fail, and the inserts still run
     * after a failed delete.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        listOf(SQL_DEL, SQL_INSERT_104, SQL_INSERT_120).forEach {
            runCatching { jdbc.execute(it) }.onFailure{ runLog("WARNING ${it.message}") }
        }
    }


    /**
     * Returns the same statements in the same order as run, with the delete first.
     */
    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT_104, SQL_INSERT_120)

}
