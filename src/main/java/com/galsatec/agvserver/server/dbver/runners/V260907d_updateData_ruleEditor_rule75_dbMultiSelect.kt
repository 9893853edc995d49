/*
 * Replaces the rule_editor row for rule75 with a JSON config whose models field is a dbMultiSelect
 * over agv_model. ddl() and run() use the same delete-then-insert pair, so repeated runs leave one
 * identical row. Statement failures are logged as warnings and are not thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * rule75 泊车前自动收叉规则的 rule_editor 配置（models 字段使用 dbMultiSelect）。
 *
 * 字段说明：
 * - models: dbMultiSelect（表 agv_model，多选车型 ID）。
 *
 * 可多次执行（多次运行效果一致）：先删除再插入。
 *
 */
object V260907d_updateData_ruleEditor_rule75_dbMultiSelect : IPatchRunner {

    /**
     * Matches either key, so a row stored with only editid 75 or only ruleno 'rule75' is still
     * removed before the insert.
     */
    private val SQL_DEL = """DELETE FROM rule_editor WHERE editid = 75 OR ruleno = 'rule75';"""

    /**
     * For models, table, valueField and labelField point the editor at agv_model rows, shown by
     * model_name and stored as model_id, which valueType marks as numbers; the JSON must not
     * contain unescaped apostrophes because it sits inside a single-quoted SQL literal.
     */
    private val SQL_INSERT = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(75,'{
    "ruleno": "rule75",
    "name": "Rule75LiftBeforeParking",
    "remark": "Rule75规则用于泊车前自动收叉。可通过 models 指定适用车型ID（空=全部车型），同场景可配多条以兼容不同车型。",
    "fields": [
        {
            "field": "enabled",
            "editor": "boolean",
            "required": false,
            "label": "是否启用泊车收叉",
            "default": true
        },
        {
            "field": "height",
            "editor": "number",
            "required": true,
            "label": "收叉高度",
            "default": 1.0
        },
        {
            "field": "yaw",
            "editor": "number",
            "required": true,
            "label": "抱叉角度",
            "default": 0
        },
        {
            "field": "seconds",
            "editor": "number",
            "required": true,
            "label": "最小间隔频率(秒)",
            "default": 10
        },
        {
            "field": "prepare_height_limit",
            "editor": "number",
            "required": true,
            "label": "预备动作高度限制",
            "default": 1.0
        },
        {
            "field": "models",
            "editor": "dbMultiSelect",
            "required": false,
            "label": "适用车型（空=全部车型）",
            "default": "",
            "table": "agv_model",
            "valueField": "model_id",
            "labelField": "model_name",
            "valueType": "number"
        }
    ]
}','rule75');"""

    private fun log(method: String, msg: Any = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for (sql in listOf(SQL_DEL, SQL_INSERT)) {
            // A failed delete does not stop the insert, and each error message is logged under the
            // run method name with a WARNING prefix.
            runCatching { jdbc.execute(sql) }.onFailure { runLog("WARNING ${it.message}") }
        }
    }

    private fun runLog(msg: Any) = log("run", msg)
}
