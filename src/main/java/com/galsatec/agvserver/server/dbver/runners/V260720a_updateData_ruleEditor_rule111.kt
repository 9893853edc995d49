/*
 * Replaces the rule_editor row for rule111 with a fixed JSON config that describes its editor
 * fields. The fields are an optional name, an enabled flag defaulting to true, a required area and
 * a required mode select. ddl() and run() both list the delete before the insert. run() executes
 * the two statements in that order through JdbcTemplate, so any earlier copy of the row is gone
 * before the new one is written.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260720a_updateData_ruleEditor_rule111 : IPatchRunner {
    /**
     * The OR matches a row by either its id or its rule number, so a row whose editid and ruleno
     * disagree is removed as well.
     */
    private val SQL_DEL = "DELETE FROM rule_editor WHERE editid = 111 OR ruleno = 'rule111';"
    /**
     * trimIndent leaves the JSON as written, because the INSERT line has no indent; it only drops
     * the blank first and last lines. The Chinese labels and remark here are the same strings used
     * as cn values in V260720b_AddData_i18n_rule111.
     */
    private val SQL_INSERT = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES
(111,'{
    "ruleno": "rule111",
    "name": "Rule111ReturnToMarker",
    "remark": "rule111 取放货后自动回返地码：在指定区域内，AGV 取货/放货前按 mode 设置 ReturnMode；为 1 时取放货后自动返回地码并回正车身。",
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
            "field": "mode",
            "label": "返回地码模式",
            "editor": "select",
            "required": true,
            "default": 0,
            "options": [
                {
                    "value": 0,
                    "label": "默认（不回地码）"
                },
                {
                    "value": 1,
                    "label": "自动返回地码并回正"
                }
            ]
        }
    ]
}','rule111');
    """.trimIndent()

    override fun ddl() = listOf(
        SQL_DEL,
        SQL_INSERT
    )

    /**
     * Each statement has its own runCatching, so a failed delete still lets the insert run;
     * failures are only logged.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // 先删后插。
        listOf(SQL_DEL, SQL_INSERT).forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { runLog("WARNING ${it.message}") }
        }
    }

    // util
    private fun runLog(msg: Any?) {
        log("run", msg)
    }
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }
}
