/*
 * Replaces the rule_editor row for rule75 with a fixed JSON form definition. The form has an
 * enabled switch, four numeric fields (height, yaw, seconds, prepare_height_limit) and a models
 * multi-select. ddl() lists a delete followed by an insert, and run() executes them in that order
 * against the given JdbcTemplate. Executing the delete first lets the patch run again without
 * leaving two rule75 rows.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 用途：rule75 仅保留是否启用 + height/yaw/seconds/prepare_height_limit + models(多选)。
 */
object V260729b_updateData_ruleEditor_rule75 : IPatchRunner {

    /**
     * Sends a log entry to the root Influx table, tagged with this object's simple class name and
     * the given method label.
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    /**
     * Matches on editid or ruleno, so an older row stored under either key is removed before the
     * insert.
     */
    private const val SQL_DEL =
        "DELETE FROM rule_editor WHERE editid = 75 OR ruleno = 'rule75';"

    /**
     * The JSON config sits inside a single-quoted SQL string literal, so any single quote added to
     * a label or remark would end the literal early. The remark says an empty models default
     * applies the rule to every model.
     */
    private const val SQL_INSERT =
        "INSERT INTO rule_editor (editid, config, ruleno) VALUES\n" +
        "(75,'{\n" +
        "    \"ruleno\": \"rule75\",\n" +
        "    \"name\": \"Rule75LiftBeforeParking\",\n" +
        "    \"remark\": \"Rule75规则用于泊车前自动收叉。可通过 models 指定适用车型ID（空=全部车型），同场景可配多条以兼容不同车型。\",\n" +
        "    \"fields\": [\n" +
        "        {\n" +
        "            \"field\": \"enabled\",\n" +
        "            \"editor\": \"boolean\",\n" +
        "            \"required\": false,\n" +
        "            \"label\": \"是否启用泊车收叉\",\n" +
        "            \"default\": true\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"height\",\n" +
        "            \"editor\": \"number\",\n" +
        "            \"required\": true,\n" +
        "            \"label\": \"收叉高度\",\n" +
        "            \"default\": 1.0\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"yaw\",\n" +
        "            \"editor\": \"number\",\n" +
        "            \"required\": true,\n" +
        "            \"label\": \"抱叉角度\",\n" +
        "            \"default\": 0\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"seconds\",\n" +
        "            \"editor\": \"number\",\n" +
        "            \"required\": true,\n" +
        "            \"label\": \"最小间隔频率(秒)\",\n" +
        "            \"default\": 10\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"prepare_height_limit\",\n" +
        "            \"editor\": \"number\",\n" +
        "            \"required\": true,\n" +
        "            \"label\": \"预备动作高度限制\",\n" +
        "            \"default\": 1.0\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"models\",\n" +
        "            \"editor\": \"multiRobot\",\n" +
        "            \"required\": false,\n" +
        "            \"label\": \"适用车型ID（逗号分隔，空=全部车型）\",\n" +
        "            \"default\": \"\"\n" +
        "        }\n" +
        "    ]\n" +
        "}','rule75');"

    /**
     * The order matters: the delete must run before the insert so the new row replaces any
     * existing one.
     */
    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    /**
     * Each statement runs in its own runCatching, so a failure is only logged as a warning. If the
     * delete fails, the insert is still attempted.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        ddl().forEach { runCatching { jdbc.execute(it) }.onFailure { e -> log("run", "WARNING ${e.message}") } }
    }
}
