/*
 * Replaces the rule69 entry in rule_editor with a fresh configuration row. run executes a delete
 * and then an insert, in that order, so repeating the patch leaves one row rather than adding
 * another. ddl returns both statements in the same order without executing them.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

// 写入rule69配置，直行或旋转超时后重置AGV，防止AGV因障碍物等原因长时间无法完成移动或旋转
object V260902a_updateData_ruleEditor_rule69 : IPatchRunner {
    private fun log(method: String, msg: Any? = "called")
        = InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    /**
     * Matches either editid or ruleno, so a row that carries only one of the two identifiers is
     * removed as well.
     */
    private val SQL_DEL = "DELETE FROM rule_editor WHERE editid = 69 OR ruleno = 'rule69';"
    /**
     * The JSON is stored as a single-quoted SQL string literal. Its defaults give the editor 120
     * seconds for straight moves, 30 seconds for rotation, 30 seconds for obstacle expiry, and
     * reset mode 1, which is the forced reset.
     */
    private val SQL_INSERT = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(69,'{
    "ruleno": "rule69",
    "name": "Rule69ResetChasWhenMovingTimeout",
    "remark": "rule69直行或旋转超时后重置AGV。用于防止AGV因障碍物等原因长时间无法完成移动或旋转，超时后自动执行复位、换路或告警操作。",
    "fields": [
        {
            "field": "moving_timeout_seconds",
            "editor": "number",
            "required": false,
            "label": "直行超时秒数",
            "default": 120
        },
        {
            "field": "rotate_timeout_seconds",
            "editor": "number",
            "required": false,
            "label": "旋转超时秒数",
            "default": 30
        },
        {
            "field": "reset_mode",
            "editor": "select",
            "required": true,
            "label": "复位模式",
            "multiple": false,
            "options": [
                {
                    "value": 1,
                    "label": "强制复位"
                },
                {
                    "value": 2,
                    "label": "取消直行并换路"
                },
                {
                    "value": 3,
                    "label": "声光告警"
                }
            ],
            "default": 1
        },
        {
            "field": "obstacle_expire_seconds",
            "editor": "number",
            "required": false,
            "label": "障碍物过期秒数",
            "default": 30
        }
    ]
}','rule69');"""

    override fun ddl(): List<String> = listOf(SQL_DEL,SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for( sql in arrayOf(SQL_DEL, SQL_INSERT) ){
            // A failure is caught and logged as a warning without stopping the loop. The insert is
            // therefore still attempted after a failed delete, and no exception reaches the
            // caller.
            runCatching{ jdbc.execute(sql) }.onFailure { runLog("WARNING ${it.message}") }
        }
    }

    /**
     * Entries are tagged with method "run"; when no message is given, log supplies "called".
     */
    private fun runLog(msg: Any?) = log("run", msg)
}
