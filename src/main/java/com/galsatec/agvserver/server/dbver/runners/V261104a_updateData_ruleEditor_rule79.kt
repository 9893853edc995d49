/*
 * Replaces the rule_editor entry for rule79 by deleting any row with editid 79 or ruleno 'rule79',
 * then inserting a fresh row whose config JSON describes the rule's editable fields. ddl lists
 * both statements in order, and run executes them in that same order, logging failures as warnings
 * instead of throwing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V261104a_updateData_ruleEditor_rule79 : IPatchRunner {
    private fun log(method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)

    private val SQL_DEL = """
        DELETE FROM rule_editor WHERE editid = 79 OR ruleno = 'rule79';
    """.trimIndent()

    /**
     * The config declares a required enabled flag that defaults to true and an optional areas
     * list; per its remark, empty areas apply everywhere and a non-empty list limits adjustment to
     * those areas.
     */
    private val SQL_INSERT = """
        INSERT INTO rule_editor (editid, config, ruleno) VALUES
        (79,'{
            "ruleno": "rule79",
            "name": "Rule79AdjustAngleAtWorkingPoint",
            "remark": "Rule79：取放货前调整车体朝向。areas 空=全场对正；配了 areas 后仅片区内微调，片区外不管。",
            "fields": [
                {
                    "field": "enabled",
                    "editor": "boolean",
                    "required": true,
                    "label": "是否启用",
                    "default": true
                },
                {
                    "field": "areas",
                    "editor": "areaList",
                    "required": false,
                    "label": "片区限定（空=全场；非空=仅片区内微调）"
                }
            ]
        }','rule79');
    """.trimIndent()

    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)

        // The delete runs before the insert so a rerun leaves exactly one rule79 row; since
        // failures are only logged, a failed insert leaves the rule missing.
        arrayOf(SQL_DEL, SQL_INSERT).forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { e -> _log("WARNING ${e.message}") }
        }
    }
}
