/*
 * Patch runner that replaces the rule editor definition of rule113 and adds its translations.
 * ddl() returns the delete, the insert of the JSON config with a name and an enabled field, and
 * one sys_i18n row, in that order. run() executes them in sequence and logs failures without
 * stopping.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 补齐 rule113（绑车后上报 ACCEPTED）的 rule_editor 配置 + i18n（cn/en/jp）.
 *   作用: 先删除旧的 rule113 editor 记录, 再插入 editor 配置(name / enabled), 并补入对应的 i18n 文本.
 */
object V260721b_updateData_ruleEditor_rule113 : IPatchRunner {

    /**
     * Logs to the Influx root table with this object's simple class name as source; msg defaults
     * to "called".
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)
    }

    // ---- rule113: report ACCEPTED after task bound ----
    private val SQL_DEL = """DELETE FROM rule_editor
WHERE editid = 113
   OR ruleno = 'rule113'"""

    /**
     * The enabled field defaults to true. The remark says the rule also reports when the
     * RCS_REPORT_BILL_ACCEPTED_ENABLED environment variable is on, with either one being enough.
     */
    private val SQL_INSERT = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(113,'{
    "ruleno": "rule113",
    "name": "Rule113ReportBillAccepted",
    "remark": "rule113 绑车后上报 ACCEPTED：任务分配到车后向 WMS 上报运单已接受。与环境变量 RCS_REPORT_BILL_ACCEPTED_ENABLED 兼容（任一开启即上报）。",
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
}','rule113');"""

    // ---- i18n: cn/en/jp ----
    private val SQL_I18N = """INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES
	 ('rule113 绑车后上报 ACCEPTED：任务分配到车后向 WMS 上报运单已接受。与环境变量 RCS_REPORT_BILL_ACCEPTED_ENABLED 兼容（任一开启即上报）。','rule113 Report ACCEPTED after task binding: notify WMS that the bill is accepted when a task is bound to a robot. Compatible with env RCS_REPORT_BILL_ACCEPTED_ENABLED (either enables reporting).','rule113 バインド後 ACCEPTED 通知: タスクが車両に割当後、WMS へ受諾を通知。環境変数 RCS_REPORT_BILL_ACCEPTED_ENABLED と互換（いずれか有効で通知）。','-');
"""

    /**
     * The delete runs before the insert so that a rerun replaces the rule113 row rather than
     * adding a second one.
     */
    override fun ddl(): List<String> = listOf(
        SQL_DEL,
        SQL_INSERT,
        SQL_I18N
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)

        // A failure in one statement is only logged, so if the delete fails the insert is still
        // attempted.
        ddl().forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { _log("WARNING ${it.message}") }
        }
    }
}
