/*
 * Resets the rule_editor configuration for rule104 by deleting any row keyed by editid 104 or
 * ruleno rule104, then inserting a fresh row whose config JSON describes the editing form. ddl()
 * returns the two statements in that order, and run() executes them one by one in the same order.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * rule104 高层微调规则配置
 * 1) 删除现有 rule104/editid=104 配置
 * 2) 插入 rule104 配置
 */
object V261107b_updateData_ruleEditor_rule104_profile : IPatchRunner {
	/**
	 * Matches on either column, so a row carrying only one of the two keys is also cleared before
	 * the insert.
	 */
	private val SQL_DEL = """
DELETE FROM rule_editor WHERE editid = 104 OR ruleno = 'rule104';
""".trimIndent()
	/**
	 * Plain INSERT, relying on the delete above to avoid a second rule104 row. The form has one
	 * required array field, items, and every item needs a name, an Area2D area, heights h0 and h1
	 * and offsets deltax, deltay and deltaz.
	 */
	private val SQL_INSERT = """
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

	private fun log(method: String, msg: Any = "called") {
		InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
	}

	override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)
	override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
		fun _log(msg: Any) = log("run", msg)
		// Each statement has its own runCatching, so a failed delete is logged and the insert is
		// still attempted.
		ddl().forEach { sql ->
			runCatching { jdbc.execute(sql)!! }
				.onFailure { _log("WARNING ${it.message}") }
		}
	}
}
