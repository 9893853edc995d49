/*
 * Replaces the rule112 configuration row in rule_editor using the same delete-then-insert order.
 * run executes both statements and logs and swallows any failure, while ddl only returns them. The
 * stored JSON describes the editor fields for a rule112 record: a name, an enabled flag, an Area2D
 * area and a numeric priority.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

// 写入rule112配置，定义库内放货区域的优先级
object V260902b_updateData_ruleEditor_rule112 : IPatchRunner {
    private fun log(method: String, msg: Any? = "called")
        = InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    /**
     * Clearing by either editid or ruleno means a rerun does not leave two rule112 configuration
     * rows behind.
     */
    private val SQL_DEL = "DELETE FROM rule_editor WHERE editid = 112 OR ruleno = 'rule112';"
    /**
     * Only area and priority are marked required. The enabled flag defaults to true and priority
     * defaults to 1.0.
     */
    private val SQL_INSERT = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(112,'{
    "ruleno": "rule112",
    "name": "Rule112InsidePuttingPriority",
    "remark": "rule112 库内放货区域优先级：定义库内放货区域的优先级，priority 数值越小的区域越优先放货。AGV 选择放货点位时按 priority 升序排序（批量拣选/IOSwap 排序均会调用 mapPointPriority）。每个区域配置一条 rule112 记录，按场景生效；点位未落在任何配置区域内时默认优先级 1.0。",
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
            "field": "priority",
            "label": "区域优先级（数值越小越优先）",
            "editor": "number",
            "required": true,
            "default": 1.0
        }
    ]
}','rule112');"""

    override fun ddl(): List<String> = listOf(SQL_DEL,SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for( sql in arrayOf(SQL_DEL, SQL_INSERT) ){
            // A failing statement produces only a WARNING log entry, and the loop continues with
            // the next statement.
            runCatching{ jdbc.execute(sql) }.onFailure { runLog("WARNING ${it.message}") }
        }
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
