/*
 * Replaces the rule_editor row for rule103 with a JSON editor schema for an external planner. The
 * schema has an optional version string, a required host and port, and a required list of API
 * entries, each pairing a key with a url path. The remark tells operators to turn the rule on and
 * off with the scene rule switch. It also gives the port convention of 8500 plus the scene id, so
 * scene 225 gives 8725. Leaving out the parkable-v2 key falls back to the v1 parkable call. run()
 * executes exactly the list that ddl() reports, delete then insert, logging any failure and
 * carrying on.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V261022c_updateData_ruleEditor_rule103_parkableV2 : IPatchRunner {

    /**
     * Logs to the root Influx table under this object's simple class name and the given method
     * name.
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)
    }

    /**
     * Removes by id or by rule number, so a leftover row under either key is cleared before the
     * insert.
     */
    private val SQL_DEL = """
        DELETE FROM rule_editor
        WHERE editid = 103
           OR ruleno = 'rule103'
    """.trimIndent()

    /**
     * The JSON is embedded in a single-quoted SQL literal, so it must contain no apostrophes, and
     * the editid 103 here must match the one in the delete above.
     */
    private val SQL_INSERT = """
        INSERT INTO rule_editor (editid, config, ruleno) VALUES
        (103,'{
            "ruleno": "rule103",
            "name": "Rule103OuterPlanner",
            "remark": "rule103 外部规划（goSmartPlanner）：路径规划、碰撞检测、泊车校验、取消规划等委托 HTTP 服务。启用/停用请在场景规则列表使用「启用」开关（map_rules.enableflag），勿依赖 content 内 enabled。端口约定：8500+本场景 sceneid（例：场景225→8725），host 一般为 172.17.0.1（RCS 在 Docker 内访问宿主机 planner）。apis 需包含 plan/cancel/parkable/detect；可选 parkable-v2（路径 /api/v1/parkable/v2，请求体与 plan 同构，需规划器支持）。未配置 parkable-v2 时自动走 v1 parkable，删除该 key 即回退。",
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
                            "label": "标识（plan/cancel/parkable/parkable-v2/detect）",
                            "editor": "string",
                            "required": true
                        },
                        {
                            "field": "url",
                            "label": "路径（parkable-v2 推荐 /api/v1/parkable/v2）",
                            "editor": "string",
                            "required": true
                        }
                    ]
                }
            ]
        }','rule103');
    """.trimIndent()

    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Iterating over ddl() keeps the executed and reported statements in step; each statement
        // fails on its own without stopping the other.
        ddl().forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { log("run", "WARNING ${it.message}") }
        }
    }
}
