/*
 * Replaces the rule_editor definition of rule116 by deleting any matching row and then inserting a
 * fresh one. The inserted config is JSON that lists the rule's editable fields. Because the delete
 * runs first, running the runner again leaves a single row rather than failing. Each statement
 * runs on its own with failures only logged, so run never throws.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V261006a_updateData_ruleEditor_rule116: IPatchRunner {
    /**
     * Matching on either editid or ruleno removes a row stored under either identifier before the
     * insert reuses both.
     */
    private val SQL_DEL = "DELETE FROM rule_editor WHERE editid = 116 OR ruleno = 'rule116';"
    /**
     * The JSON sits inside a single-quoted SQL literal, so any single quote added to it must be
     * escaped. Its fields are applyUrl (required string), user (optional string) and items, a
     * required array whose entries each need a name and an Area2D area.
     */
    private val SQL_INSERT = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(116,'{
    "ruleno": "rule116",
    "name": "Rule116TuskTrafficCtlArea",
    "remark": "rule116 出叉前申请 TUSK 交管区：储位点在区域内则出叉前 POST type=1，成功才出叉；车身离开区域后 type=2 告知离开。行驶不拦截。",
    "fields": [
        {
            "field": "applyUrl",
            "label": "TUSK申请URL",
            "editor": "string",
            "required": true,
            "default": "http://host:7777/rpc/apply/trafficCtlArea"
        },
        {
            "field": "user",
            "label": "厂商标识",
            "editor": "string",
            "required": false,
            "default": "examplevendor"
        },
        {
            "field": "items",
            "editor": "array",
            "required": true,
            "label": "交管区域列表",
            "itemFields": [
                {
                    "field": "name",
                    "editor": "string",
                    "required": true,
                    "label": "区域名"
                },
                {
                    "field": "area",
                    "editor": "Area2D",
                    "required": true,
                    "label": "选择区域"
                }
            ]
        }
    ]
}','rule116');"""

    /**
     * Log entries go to the root table with -1 and are tagged with this object's simple class
     * name.
     */
    private fun log(method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)

    override fun ddl():List<String> {
        return listOf(SQL_DEL, SQL_INSERT)
    }

    override fun run(jdbc: JdbcTemplate, tables:Map<String, TableInfo>) {
        // The order matters: the delete must clear old rows before the insert reuses editid 116.
        for (sql in arrayOf(SQL_DEL, SQL_INSERT)) {
            // A failure is logged as a warning and the loop continues, so a failed delete still
            // leads to the insert being attempted.
            runCatching { jdbc.execute(sql) }.onFailure { runLog("WARNING ${it.message}") }
        }
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
