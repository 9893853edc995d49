/*
 * Replaces the rule_editor entry for rule108 by deleting any row matching editid 108 or ruleno
 * 'rule108', then inserting one fresh row with its JSON config. Deleting first means a rerun
 * leaves a single row rather than stacking copies. The config JSON defines two optional editor
 * fields: a name string and an enabled boolean that defaults to true.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 修改数据：调整规则编辑器 rule108 的 config / ruleno。
 * 先按 editid=108 或 ruleno='rule108' 清理旧记录，
 * 再插入修改后的一条 config。
 */
object V260914a_updateData_ruleEditor_rule108 : IPatchRunner {

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    /**
     * The OR also removes a row holding 108 under another ruleno, or rule108 under another editid.
     */
    private val SQL_DEL = """
        DELETE FROM rule_editor WHERE editid = 108 OR ruleno = 'rule108';
    """.trimIndent()

    // config JSON：fields 含 name/enabled，不含 devicelist。
    private val SQL_INSERT = """
        INSERT INTO rule_editor (editid, config, ruleno) VALUES
        (108,'{
            "ruleno": "rule108",
            "name": "Rule108SoftStopWhenSafedoorOpened",
            "remark": "rule108 安全门打开时软急停：当场景内安全门被打开时，向该场景下正在移动中的机器人下发 SoftStopCmd 软急停指令。按场景生效，场景内任一启用的 rule108 记录即触发。",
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
                }
            ]
        }','rule108');
    """.trimIndent()

    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The delete must run before the insert. A failed delete is only logged and the insert
        // still runs.
        for (sql in arrayOf(SQL_DEL, SQL_INSERT)) {
            runCatching { jdbc.execute(sql) }.onFailure { e ->
                runLog("WARNING ${e.message}")
            }
        }
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
