/*
 * Writes the rule74 form definition into rule_editor and adds sys_i18n translations for the labels
 * it uses. The definition covers wmsname, wmsapi, a two-option mode select, relocateapi and a
 * relocateFieldMapping array of key/alias pairs. ddl() orders the statements as delete editor row,
 * insert editor row, then insert translations. run() executes all three only when the tables map
 * contains sys_i18n, logging and skipping any statement that throws.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 用途：rule74 向导 wmsname/wmsapi/mode/relocateapi/relocateFieldMapping、sys_i18n 多语言键。
 */
object V260730a_AddData_i18n_rule74 : IPatchRunner {

    /**
     * Sends a log entry to the root Influx table, tagged with this object's simple class name and
     * the given method label.
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    /**
     * Clears a prior rule74 row whether it was keyed by editid or by ruleno, so the insert below
     * does not add a second one.
     */
    private const val SQL_DEL_EDITOR =
        "DELETE FROM rule_editor WHERE editid = 74 OR ruleno = 'rule74';"

    /**
     * In this definition, mode defaults to inplace, and backfillDeep is the value the remark ties
     * to relocation. relocateFieldMapping uses the array editor, whose itemFields define the key
     * and alias columns of each entry. As in any single-quoted SQL literal, the JSON must not
     * contain a single quote.
     */
    private const val SQL_INSERT_EDITOR =
        "INSERT INTO rule_editor (editid, config, ruleno) VALUES\n" +
        "(74,'{\n" +
        "    \"ruleno\": \"rule74\",\n" +
        "    \"name\": \"Rule74DualDepthChecking\",\n" +
        "    \"remark\": \"rule74 双深外格查询；mode=backfillDeep 时浅箱回填深位并 Relocate。TaskId=浅箱 itemid；RelatedTaskId=深箱 WMS rgstaskid；relocateFieldMapping 配啥传啥。\",\n" +
        "    \"fields\": [\n" +
        "        {\n" +
        "            \"field\": \"wmsname\",\n" +
        "            \"label\": \"WMS 名称（ServerInfo.name）\",\n" +
        "            \"editor\": \"string\",\n" +
        "            \"required\": true\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"wmsapi\",\n" +
        "            \"label\": \"外格查询 API\",\n" +
        "            \"editor\": \"string\",\n" +
        "            \"required\": true,\n" +
        "            \"default\": \"/api/services/wms/OuterBox/GetOuterBoxInfo\"\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"mode\",\n" +
        "            \"label\": \"浅箱还箱策略\",\n" +
        "            \"editor\": \"select\",\n" +
        "            \"required\": false,\n" +
        "            \"default\": \"inplace\",\n" +
        "            \"options\": [\n" +
        "                { \"value\": \"inplace\", \"label\": \"原地取放（浅回原浅）\" },\n" +
        "                { \"value\": \"backfillDeep\", \"label\": \"回填深位并通知移库\" }\n" +
        "            ]\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"relocateapi\",\n" +
        "            \"label\": \"移库 API（回填深位时）\",\n" +
        "            \"editor\": \"string\",\n" +
        "            \"required\": false,\n" +
        "            \"default\": \"/api/agv/RelocateContainer\"\n" +
        "        },\n" +
        "        {\n" +
        "            \"field\": \"relocateFieldMapping\",\n" +
        "            \"label\": \"移库字段映射\",\n" +
        "            \"editor\": \"array\",\n" +
        "            \"required\": false,\n" +
        "            \"itemFields\": [\n" +
        "                { \"field\": \"key\", \"label\": \"内部字段\", \"editor\": \"string\", \"required\": true },\n" +
        "                { \"field\": \"alias\", \"label\": \"WMS 字段名\", \"editor\": \"string\", \"required\": true }\n" +
        "            ]\n" +
        "        }\n" +
        "    ]\n" +
        "}','rule74');"

    /**
     * The cn column repeats the exact Chinese text of every label, option label and the remark in
     * the rule74 config above, giving ten rows. For example, 移库字段映射 gets the English text
     * 'Relocate field mapping'. With MySQL INSERT IGNORE, a row that collides with a unique key is
     * skipped instead of failing the whole statement. Every row uses '-' as its page value.
     */
    private const val SQL_I18N =
        "INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES\n" +
        "\t ('WMS 名称（ServerInfo.name）','WMS name (ServerInfo.name)','WMS名（ServerInfo.name）','-'),\n" +
        "\t ('外格查询 API','Outer-box query API','外マス照会API','-'),\n" +
        "\t ('浅箱还箱策略','Shallow-box return strategy','浅箱の戻し方','-'),\n" +
        "\t ('原地取放（浅回原浅）','In-place (return shallow to shallow)','その場取放（浅へ戻す）','-'),\n" +
        "\t ('回填深位并通知移库','Backfill deep and notify relocate','深マスへ戻し移庫通知','-'),\n" +
        "\t ('移库 API（回填深位时）','Relocate API (when backfill deep)','移庫API（深マス戻し時）','-'),\n" +
        "\t ('移库字段映射','Relocate field mapping','移庫フィールド映射','-'),\n" +
        "\t ('内部字段','Internal field','内部フィールド','-'),\n" +
        "\t ('WMS 字段名','WMS field name','WMSフィールド名','-'),\n" +
        "\t ('rule74 双深外格查询；mode=backfillDeep 时浅箱回填深位并 Relocate。TaskId=浅箱 itemid；RelatedTaskId=深箱 WMS rgstaskid；relocateFieldMapping 配啥传啥。','rule74 Dual-depth outer query; mode=backfillDeep puts shallow into vacated deep then Relocate. TaskId=shallow ioswap_box.itemid; RelatedTaskId=deep WMS rgstaskid; relocateFieldMapping is a whitelist.','rule74 二重深外マス照会。mode=backfillDeep 時は浅箱を空けた深マスへ戻し Relocate。TaskId=浅箱 itemid、RelatedTaskId=深箱 WMS rgstaskid。relocateFieldMapping は送信フィールド白名单。','-');\n"

    /**
     * The order is the delete, then the editor insert, then the translations.
     */
    override fun ddl(): List<String> = listOf(SQL_DEL_EDITOR, SQL_INSERT_EDITOR, SQL_I18N)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Without sys_i18n the method returns before executing anything, so the rule_editor row is
        // left unchanged as well.
        if (!tables.containsKey("sys_i18n")) {
            log("run", "return table sys_i18n not found")
            return
        }
        // Each statement is executed and caught on its own. A failing statement is logged as a
        // warning, and the remaining statements still run.
        ddl().forEach { runCatching { jdbc.execute(it) }.onFailure { e -> log("run", "WARNING ${e.message}") } }
    }
}
