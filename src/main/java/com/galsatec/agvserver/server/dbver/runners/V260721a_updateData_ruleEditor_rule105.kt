/*
 * Patch runner that replaces the rule editor definition of rule105 and adds its translations.
 * ddl() lists three SQL statements in a fixed order: delete any existing rule105 editor row,
 * insert the new JSON config, then insert rows into sys_i18n. run() executes that same list one
 * statement at a time and logs each failure, so later statements still run.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 补齐 rule105（运单拦截过滤 Rule105TaskDenyFilter）的 rule_editor 配置 + i18n（cn/en/jp）.
 *   作用: 先删除旧的 rule105 editor 记录, 再插入 editor 配置(taskTypes / bizflag / position / denyVehicleList / denyVehicleTypes),
 *        并补入对应的 i18n 文本.
 */
object V260721a_updateData_ruleEditor_rule105 : IPatchRunner {

    /**
     * Logs to the Influx root table with this object's simple class name as source; msg defaults
     * to "called".
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)
    }

    // ---- rule105: task deny filter ----
    private val SQL_DEL = """DELETE FROM rule_editor WHERE editid = 105 OR ruleno = 'rule105';"""

    /**
     * The JSON config sits inside a single-quoted SQL literal, so any single quote added to a
     * label or remark must be doubled or the statement breaks. Only the items array is required,
     * and the remark states that an empty condition is skipped.
     */
    private val SQL_INSERT = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(105,'{
    "ruleno": "rule105",
    "name": "Rule105TaskDenyFilter",
    "remark": "rule105 运单拦截过滤：按任务类型(taskTypes)、业务类型(bizflag)、车辆位置(position)、车辆ID/车辆类型匹配后拦截接单。各条件为空则跳过该条件。",
    "fields": [
        {
            "field": "items",
            "editor": "array",
            "required": true,
            "label": "拦截配置",
            "itemFields": [
                {
                    "field": "taskTypes",
                    "editor": "multiString",
                    "required": false,
                    "label": "任务类型（逗号分隔，如 ioswap,transfer）",
                    "default": ""
                },
                {
                    "field": "bizflag",
                    "editor": "multiSelect",
                    "required": false,
                    "label": "运单类型",
                    "default": 101
                },
                {
                    "field": "position",
                    "editor": "Area2D",
                    "required": false,
                    "label": "车辆位置范围"
                },
                {
                    "field": "denyVehicleList",
                    "editor": "multiRobot",
                    "required": false,
                    "label": "拦截车辆ID列表（逗号分隔）",
                    "default": ""
                },
                {
                    "field": "denyVehicleTypes",
                    "editor": "multiString",
                    "required": false,
                    "label": "拦截车辆类型列表（逗号分隔）",
                    "default": ""
                }
            ]
        }
    ]
}','rule105');"""

    // ---- i18n: cn/en/jp ----
    private val SQL_I18N = """INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES
	 ('任务类型（逗号分隔，如 ioswap,transfer）','Task types (comma-separated, e.g. ioswap,transfer)','タスク種別（カンマ区切り、例: ioswap,transfer）','-'),
	 ('车辆位置范围','Vehicle position area','車両位置範囲','-'),
	 ('拦截车辆类型列表（逗号分隔）','Denied vehicle types (comma-separated)','拒否する車種リスト（カンマ区切り）','-'),
	 ('rule105 运单拦截过滤：按任务类型(taskTypes)、业务类型(bizflag)、车辆位置(position)、车辆ID/车辆类型匹配后拦截接单。各条件为空则跳过该条件。','rule105 task deny filter: deny assignable tasks by taskTypes, bizflag, vehicle position, vehicle IDs or vehicle types. Empty conditions are skipped.','rule105 運単拒否フィルタ: taskTypes / bizflag / 車両位置 / 車両ID・車種で接单を拒否。空条件はスキップ。','-');
"""

    /**
     * The delete comes first and matches on editid 105 or ruleno 'rule105', so after a successful
     * run only the freshly inserted row remains for this rule.
     */
    override fun ddl(): List<String> = listOf(
        SQL_DEL,
        SQL_INSERT,
        SQL_I18N
    )

    /**
     * Each statement has its own runCatching, so an error is logged as a WARNING with its message
     * and the next statement still executes; run does not throw on SQL errors.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)

        ddl().forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { _log("WARNING ${it.message}") }
        }
    }
}
