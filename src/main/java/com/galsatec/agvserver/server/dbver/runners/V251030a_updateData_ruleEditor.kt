/*
 * Replaces the rule_editor row for rule 38 with a config that exposes two boolean fields, both
 * defaulting to true. run executes the delete and then the insert. A failing statement is only
 * logged, so the next one still runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 *  rule_editor
 *
 *  重新写入 rule38 的编辑器配置
 */
object V251030a_updateData_ruleEditor: IPatchRunner {

    private  fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)

    /**
     * Removes editid 38 before the insert, so the row is recreated rather than duplicated.
     */
    val sqlDelData = """
            DELETE FROM rule_editor WHERE editid in (38);
      """.trimIndent()

    /**
     *  Rule38
     */
    val sqlUpdateData = """INSERT INTO rule_editor (editid, config, ruleno) VALUES(38, '{
    "ruleno": "rule38",
    "name": "Rule38PrelockDirection",
    "remark": "Rule38规则用于根据优先级提前锁定全路径的方向。",
    "fields": [
        {
            "field": "nowayCarsAsObstacle",
            "editor": "boolean",
            "required": true,
            "label": "锁定全路径",
            "default": true
        },
        {
            "field": "enabled",
            "editor": "boolean",
            "required": false,
            "label": "启用方向锁",
            "default": true
        }
    ]
}', 'rule38');
"""

    /**
     * Lists the statements in the order run executes them.
     */
    override fun ddl(): List<String> = listOf(sqlDelData,sqlUpdateData)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        listOf(sqlDelData,sqlUpdateData).forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { runLog("WARNING ${it.message}")  }
        }
    }

    /**
     * Tags run-time messages with the method name "run" for the Influx log.
     */
    private  fun runLog( msg: Any?) = log("run", msg)
}
