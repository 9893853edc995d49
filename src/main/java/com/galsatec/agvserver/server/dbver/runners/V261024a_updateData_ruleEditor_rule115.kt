/*
 * Replaces the rule115 entry in rule_editor with a fresh row. A delete first removes any row keyed
 * by editid 115 or ruleno 'rule115'. An insert then writes one row whose config column holds a
 * JSON editor schema. ddl() returns the same two statements in the same order that run() executes
 * them. Each statement runs on its own, and a failure is only logged as a warning, so the delete
 * can fail while the insert succeeds, or the reverse.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V261024a_updateData_ruleEditor_rule115 : IPatchRunner {
    /**
     * Logs to the root Influx table with -1 as the numeric argument, tagged with this object's
     * simple class name and the calling method; msg defaults to "called".
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root,-1, this::class.java.simpleName, method, msg)
    }
    /**
     * The OR condition clears both a row with editid 115 under another ruleno and a row labelled
     * rule115 under another editid. After the insert, neither can remain beside the new row.
     */
    private const val SQL_DEL = "DELETE FROM rule_editor WHERE editid = 115 OR ruleno = 'rule115';"
    /**
     * The JSON sits inside a single-quoted SQL literal, so it must not contain an unescaped single
     * quote. The embedded newlines are stored as part of the config text. The schema declares
     * name, partner (host, port, enterapi, leaveapi, handshake), zones (an array of zoneId, area,
     * enterPolicy, leavePolicy) and cooldownSeconds, each with an editor type, a required flag, a
     * label and optional defaults or options.
     */
    private const val SQL_INSERT = "INSERT INTO rule_editor (editid, config, ruleno) VALUES\n" +
        "(115,'{\n" +
        "    \"ruleno\": \"rule115\",\n" +
        "    \"name\": \"Rule115ControlledZone\",\n" +
        "    \"remark\": \"rule115 管制区域：AGV 进入/离开配置的地理围栏时向对端（WCS/PLC 等）申请放行。进入默认 BLOCK（未放行则取消移动、冷却后重试），离开默认 NOTIFY（只通知不拦车）。POST JSON 免认证；leaveapi 空则复用 enterapi。handshake 本期仅 SYNC。\",\n" +
        "    \"fields\": [\n" +
        "        {\n" +
        "            \"field\": \"name\",\n" +
        "            \"editor\": \"string\",\n" +
        "            \"required\": false,\n" +
        "            \"label\": \"自定义名称\",\n" +
        "            \"default\": \"机械臂工位-07\"\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"partner\",\n" +
        "            \"label\": \"对端系统\",\n" +
        "            \"editor\": \"nestedObject\",\n" +
        "            \"required\": true,\n" +
        "            \"properties\": [\n" +
        "                { \"name\": \"host\", \"label\": \"对端主机\", \"type\": \"string\", \"default\": \"192.168.1.50\" },\n" +
        "                { \"name\": \"port\", \"label\": \"对端端口\", \"type\": \"number\", \"default\": 8080 },\n" +
        "                { \"name\": \"enterapi\", \"label\": \"进入申请 API\", \"type\": \"string\", \"default\": \"/api/zone/enter\" },\n" +
        "                { \"name\": \"leaveapi\", \"label\": \"离开通知 API（空则复用进入接口）\", \"type\": \"string\", \"default\": \"/api/zone/leave\" },\n" +
        "                { \"name\": \"handshake\", \"label\": \"握手模式（本期仅 SYNC）\", \"type\": \"string\", \"default\": \"SYNC\" }\n" +
        "            ]\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"zones\",\n" +
        "            \"editor\": \"array\",\n" +
        "            \"required\": true,\n" +
        "            \"label\": \"管制区域列表\",\n" +
        "            \"itemFields\": [\n" +
        "                {\n" +
        "                    \"field\": \"zoneId\",\n" +
        "                    \"editor\": \"string\",\n" +
        "                    \"required\": true,\n" +
        "                    \"label\": \"区域编号（场景内唯一，最长100字符）\",\n" +
        "                    \"default\": \"arm-07\"\n" +
        "                },\n" +
        "                {\n" +
        "                    \"field\": \"area\",\n" +
        "                    \"editor\": \"areaList\",\n" +
        "                    \"required\": true,\n" +
        "                    \"label\": \"区域矩形（多矩形并集）\"\n" +
        "                },\n" +
        "                {\n" +
        "                    \"field\": \"enterPolicy\",\n" +
        "                    \"editor\": \"select\",\n" +
        "                    \"required\": true,\n" +
        "                    \"label\": \"进入策略\",\n" +
        "                    \"multiple\": false,\n" +
        "                    \"default\": \"BLOCK\",\n" +
        "                    \"options\": [\n" +
        "                        { \"value\": \"BLOCK\", \"label\": \"BLOCK 阻塞等待放行\" },\n" +
        "                        { \"value\": \"NOTIFY\", \"label\": \"NOTIFY 只通知不拦截\" }\n" +
        "                    ]\n" +
        "                },\n" +
        "                {\n" +
        "                    \"field\": \"leavePolicy\",\n" +
        "                    \"editor\": \"select\",\n" +
        "                    \"required\": true,\n" +
        "                    \"label\": \"离开策略\",\n" +
        "                    \"multiple\": false,\n" +
        "                    \"default\": \"NOTIFY\",\n" +
        "                    \"options\": [\n" +
        "                        { \"value\": \"NOTIFY\", \"label\": \"NOTIFY 只通知不拦截\" },\n" +
        "                        { \"value\": \"BLOCK\", \"label\": \"BLOCK 阻塞等待确认\" }\n" +
        "                    ]\n" +
        "                }\n" +
        "            ]\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"cooldownSeconds\",\n" +
        "            \"editor\": \"number\",\n" +
        "            \"required\": false,\n" +
        "            \"label\": \"拒绝后重试冷却秒（≤0 兜底5）\",\n" +
        "            \"default\": 5\n" +
        "        }\n" +
        "    ]\n" +
        "}','rule115');"

    /**
     * Returns the same statements that run executes, delete before insert.
     */
    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    /**
     * The tables map is not consulted here; the statements are executed in list order, so the
     * delete happens before the insert.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for (sql in listOf(SQL_DEL, SQL_INSERT)) {
            // runCatching absorbs any exception from execute, such as a duplicate-key error on the
            // insert, and records its message with a WARNING prefix; run itself returns normally.
            runCatching { jdbc.execute(sql) }.onFailure { log("run","WARNING ${it.message}") }
        }
    }
}
