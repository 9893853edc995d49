/*
 * Rewrites the rule_editor row for rule103, whose JSON describes the form for an external HTTP
 * planning service: version, host, port and a list of key/url API entries. run sends each
 * statement returned by ddl() in turn, so the DELETE is always issued before the INSERT. Any error
 * is logged rather than thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 外部规划服务（Rule103）规则配置项：
 * - version：规划服务版本号（默认 26.10）
 * - host：规划服务主机（RCS 容器内常用 172.17.0.1）
 * - port：规划服务端口（约定 8500+本场景ID，如 场景225→8725）
 * - apis：API 路径列表（plan / cancel / parkable / detect）
 *
 * ddl() 先 DELETE 已存在的 rule103 记录（按 editid 或 ruleno），再 INSERT 新记录。
 *
 * 禁用：请在场景规则列表中使用「启用」开关停用/启用（map_rules.enableflag）。
 * 规则项中没有 enabled 字段，以场景内 enableflag 为准。
 */
object V261014a_updateData_ruleEditor_rule103 : IPatchRunner {

    /**
     * Logs under this object's simple class name and the given method label to the root Influx
     * table.
     */
    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = log("run", msg)

        // A failed DELETE is only logged, so the INSERT still runs afterwards.
        ddl().forEach {
            try {
                jdbc.execute(it)
            } catch (e: Throwable) {
                runLog("WARNING ${e.message}")
            }
        }
    }

    override fun ddl(): List<String> {
        // DELETE 旧 rule103 → INSERT 新 rule103
        return listOf(
            SQL_DEL,
            SQL_INSERT,
        )
    }

    /**
     * The raw string has no leading indentation, so trimIndent only drops the blank first and last
     * lines and keeps the statement spread over several lines.
     */
    private val SQL_DEL = """
DELETE FROM rule_editor
WHERE editid = 103
   OR ruleno = 'rule103'
""".trimIndent()

    private val SQL_INSERT = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES
(103,'{
    "ruleno": "rule103",
    "name": "Rule103OuterPlanner",
    "remark": "rule103 外部规划（goSmartPlanner）：路径规划、碰撞检测、泊车校验、取消规划等委托 HTTP 服务。启用/停用请在场景规则列表使用「启用」开关（map_rules.enableflag），勿依赖 content 内 enabled。端口约定：8500+本场景 sceneid（例：场景225→8725），host 一般为 172.17.0.1（RCS 在 Docker 内访问宿主机 planner）。apis 需包含 plan/cancel/parkable/detect。",
    "fields": [
        {
            "field": "version",
            "label": "外部规划服务版本号",
            "editor": "string",
            "required": false,
            "default": "26.10"
        },
        {
            "field": "host",
            "label": "规划服务主机（RCS 容器内常用 172.17.0.1）",
            "editor": "string",
            "required": true,
            "default": "172.17.0.1"
        },
        {
            "field": "port",
            "label": "规划服务端口（约定 8500+场景ID）",
            "editor": "number",
            "required": true,
            "default": 8001
        },
        {
            "field": "apis",
            "label": "API 路径列表",
            "editor": "array",
            "required": true,
            "itemFields": [
                {
                    "field": "key",
                    "label": "标识（plan/cancel/parkable/detect）",
                    "editor": "string",
                    "required": true
                },
                {
                    "field": "url",
                    "label": "路径",
                    "editor": "string",
                    "required": true
                }
            ]
        }
    ]
}','rule103');
""".trimIndent()
}
