/*
 * Replaces the rule_editor row for rule103 with a fixed JSON config that describes the external
 * planner settings form. ddl() lists the same delete-then-insert pair that run() executes, in the
 * same order, so running it again leaves one identical row. A failure in either statement is
 * logged through InfluxLogger under this object's simple class name and is not thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * rule103「外部规划服务」配置数据初始化。
 *
 * 字段说明：
 * - fields: 支持 host/port（基础连接）和 apis 数组（能力-接口路径映射）
 * - editor: array（接口列表）、itemFields（每项含 key/url）
 *
 * 可多次执行：先删除再插入。
 */
object V260907b_updateData_ruleEditor_rule103 : IPatchRunner {

    /**
     * Matching on editid or ruleno removes a row that holds either key, so the insert does not end
     * up next to an old entry stored under the other key.
     */
    private val SQL_DEL = """DELETE FROM rule_editor WHERE editid = 103 OR ruleno = 'rule103';"""

    /**
     * The JSON sits inside a single-quoted SQL literal, so any apostrophe added to a label or
     * remark must be escaped or the statement will not parse; host, port and apis are marked
     * required, and each apis item needs both key and url.
     */
    private val SQL_INSERT = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(103,'{
    "ruleno": "rule103",
    "name": "Rule103OuterPlanner",
    "remark": "rule103 启用外部规划服务：将路径规划、碰撞检测、泊车点校验、取消规划等动作委托给外部 HTTP 服务。配置 host/port 后，系统通过 apis 列表中各接口路径调用对应能力（plan/cancel/parkable/detect）。每场景可配一条；未配置时使用内置碰撞管理与路径规划。",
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
            "field": "version",
            "label": "外部规划服务版本号",
            "editor": "string",
            "required": false,
            "default": "25.12"
        },
        {
            "field": "host",
            "label": "外部规划服务主机地址",
            "editor": "string",
            "required": true,
            "default": "172.17.0.1"
        },
        {
            "field": "port",
            "label": "外部规划服务端口号",
            "editor": "number",
            "required": true,
            "default": 8001
        },
        {
            "field": "apis",
            "label": "外部规划服务 API 列表",
            "editor": "array",
            "required": true,
            "itemFields": [
                {
                    "field": "key",
                    "label": "接口标识（plan/cancel/parkable/detect）",
                    "editor": "string",
                    "required": true
                },
                {
                    "field": "url",
                    "label": "接口路径",
                    "editor": "string",
                    "required": true
                }
            ]
        }
    ]
}','rule103');"""

    private fun log(method: String, msg: Any = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    /**
     * Same statements in the same order as run(), with the delete first.
     */
    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for (sql in listOf(SQL_DEL, SQL_INSERT)) {
            // Each statement runs in its own runCatching, so a failed delete still lets the insert
            // run, and the error message is logged with a WARNING prefix instead of ending the
            // run.
            runCatching { jdbc.execute(sql) }.onFailure { runLog("WARNING ${it.message}") }
        }
    }

    private fun runLog(msg: Any) = log("run", msg)
}
