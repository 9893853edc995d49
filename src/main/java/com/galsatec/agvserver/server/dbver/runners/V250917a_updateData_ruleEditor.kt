/*
 * Replaces the rule_editor row for ruleno rule89 with a fixed JSON config of five required fields:
 * a free rule name, the from and goal Area2D regions, and the firstcell and secondcell transit
 * names. The remark describes a task split into two legs, from the start to firstcell and from
 * secondcell to the goal. ddl returns the delete and then the insert, and run executes them in
 * that order, logging each failure and carrying on.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250917a_updateData_ruleEditor : IPatchRunner {
    /**
     * Without this delete, a leftover rule89 row that clashes on a key would turn the INSERT
     * IGNORE into a silent no-op.
     */
    val sqlDeleteData = "delete from `rule_editor` where ruleno='rule89';"
    val sqlInsertData = """INSERT IGNORE INTO rule_editor (editid, config, ruleno) VALUES(89, '{
    "ruleno": "rule89",
    "name": "Rule89TransitPoint",
    "remark": "Rule89规则用于小车位于from区域，前往goal区域，任务一分为二：从起点去firstcell，从secondcell去终点。",
    "fields": [
        {
            "field": "name",
            "editor": "string",
            "required": true,
            "label": "规则名(可随意：例如LD02)"
        },
        {
            "field": "from",
            "editor": "Area2D",
            "required": true,
            "label": "小车所在"
        },
        {
            "field": "goal",
            "editor": "Area2D",
            "required": true,
            "label": "前往"
        },
        {
            "field": "firstcell",
            "editor": "string",
            "required": true,
            "label": "1号中转库位名点IP"
        },
        {
            "field": "secondcell",
            "editor": "string",
            "required": true,
            "label": "2号中转库位名"
        }
    ]
}', 'rule89');
""".trim()
    override fun ddl(): List<String> {
        return listOf(sqlDeleteData,sqlInsertData)
    }
    override fun run(jdbc: JdbcTemplate, tables:Map<String, TableInfo>) {
        val ddl = ddl()
        for (sql in ddl) {
            try {
                jdbc.execute(sql)
            }
            catch (e: Throwable) {
                // The warning is logged under the run method with this object's simple class name,
                // so it can be traced to this runner.
                runLog("WARNING ${e.message}")
            }
        }
    }

    private fun runLog(msg: Any?) = log("run", msg)
    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
}
