/*
 * Rewrites the rule_editor row that defines the rule109 configuration form. run() first deletes
 * any matching row and then inserts a fresh one, so a rerun ends with one row instead of a second
 * copy. ddl() lists the same two statements in the same order. A failure in either statement is
 * only logged, so the insert is still attempted after a failed delete.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * rule109：跨区充电/回场人工审批的规则配置。
 * 先 DELETE 再 INSERT（幂等）。
 */
object V260629b_updateData_ruleEditor_rule109 : IPatchRunner {

    /**
     * Matching on either editid or ruleno clears a row that carries just one of the two
     * identifiers.
     */
    private val SQL_DEL: String =
        "DELETE FROM rule_editor WHERE editid = 109 OR ruleno = 'rule109';"

    /**
     * The JSON sits inside a single-quoted SQL literal, so any single quote added to it must be
     * doubled. The form has three required fields, and approval_ttl_seconds defaults to 300.
     */
    private val SQL_INSERT: String = """
        INSERT INTO rule_editor (editid, config, ruleno) VALUES
        (109,'{
            "ruleno": "rule109",
            "name": "Rule109ChargeAudit",
            "remark": "rule109用于跨区充电/回场人工审批。一行配置一组「场内区域+场外区域」配对；同场景可配多行表示多组通道。充电按 robot 是否落在某行场内区域匹配，回场按是否落在该行场外区域匹配；请勿让多行区域重叠。",
            "fields": [
                {
                    "field": "inside_areas",
                    "label": "场内区域",
                    "editor": "areaList",
                    "required": true
                },
                {
                    "field": "outside_areas",
                    "label": "场外区域（充电区）",
                    "editor": "areaList",
                    "required": true
                },
                {
                    "field": "approval_ttl_seconds",
                    "label": "审批有效秒数",
                    "editor": "number",
                    "required": true,
                    "default": 300
                }
            ]
        }','rule109');
    """.trimIndent()

    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any) = log("run", msg)
        for (sql in arrayOf(SQL_DEL, SQL_INSERT)) {
            // An exception is caught and logged with a WARNING prefix, and the loop moves on to
            // the next statement.
            runCatching { jdbc.execute(sql) }.onFailure { e -> _log("WARNING ${e.message}") }
        }
    }

}
