/*
 * Replaces the rule_editor row for ruleno rule82 with a fixed JSON config that describes one
 * required array field, items, where each item holds a road name string and an Area2D area. ddl
 * supplies the statements in order, and run executes them one by one through the JdbcTemplate,
 * logging failures instead of stopping.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250915b_AddData_ruleEditor : IPatchRunner {
    /**
     * This runs before the insert because INSERT IGNORE would silently skip the new config if an
     * existing row clashed on a key.
     */
    val sqlDeleteData = "delete from `rule_editor` where ruleno='rule82';"
    val sqlInsertData = """INSERT IGNORE INTO rule_editor (editid, config, ruleno) VALUES(82, '{
    "ruleno": "rule82",
    "name": "Rule82sharedRoads",
    "remark": "Rule82规则用于配置交管路段的坐标。",
    "fields": [
        {
            "field": "items",
            "editor": "array",
            "required": true,
            "label": "交管区域",
            "itemFields": [
                {
                    "field": "road",
                    "editor": "string",
                    "required": true,
                    "label": "交管路段名"
                },
                {
                    "field": "area",
                    "editor": "Area2D",
                    "required": true,
                    "label": "交管区域"
                }
            ]
        }
    ]
}', 'rule82');
""".trim()
    override fun ddl(): List<String> {
        return listOf(sqlDeleteData,sqlInsertData)
    }
    override fun run(jdbc: JdbcTemplate, tables:Map<String, TableInfo>) {
        val ddl = ddl()
        for (sql in ddl) {
            try {
                // A failed statement is logged and the loop moves on, so a failed delete still
                // lets the insert be tried.
                jdbc.execute(sql)
            }
            catch (e: Throwable) {
                runLog("WARNING ${e.message}")
            }
        }
    }

    private fun runLog(msg: Any?) = log("run", msg)
    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
}
