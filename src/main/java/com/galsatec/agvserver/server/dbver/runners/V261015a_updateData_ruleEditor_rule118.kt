/*
 * Replaces the rule_editor row for rule118 with a fresh JSON editor schema: an enabled flag, a
 * default lock time in seconds, and a list of zones. Each zone has a zoneid, an optional remark
 * and an area rectangle. ddl() reports the same two statements that run() executes, delete first
 * and insert second, so running the patch again leaves one row rather than a duplicate. Each
 * statement runs on its own, and a failure is logged as a warning without stopping the next one.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V261015a_updateData_ruleEditor_rule118 : IPatchRunner {

    /**
     * Writes to the root Influx table, tagged with this object's simple class name and the calling
     * method name.
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)
    }

    /**
     * Matches on either key, so a row stored under id 118 or under ruleno rule118 is removed
     * before the insert.
     */
    private val SQL_DEL = """
        DELETE FROM rule_editor WHERE editid = 118 OR ruleno = 'rule118';
    """.trimIndent()

    /**
     * The JSON sits inside a single-quoted SQL literal, so any apostrophe added to the remark or
     * the labels would end the string early.
     */
    private val SQL_INSERT = """
        INSERT INTO rule_editor (editid, config, ruleno) VALUES
        (118,'{
            "ruleno": "rule118",
            "name": "Rule118AreaDenial",
            "remark": "rule118 区域驱离：扫地机申请锁住分区，锁期间外部规划器避开该分区。默认锁 600 秒，由申请方续订。",
            "fields": [
                {
                    "field": "enabled",
                    "editor": "boolean",
                    "required": true,
                    "label": "是否启用",
                    "default": true
                },
                {
                    "field": "defaultTtlSeconds",
                    "editor": "number",
                    "required": true,
                    "label": "默认锁时长秒",
                    "default": 600
                },
                {
                    "field": "zones",
                    "editor": "array",
                    "required": true,
                    "label": "分区列表",
                    "itemFields": [
                        {
                            "field": "zoneid",
                            "editor": "string",
                            "required": true,
                            "label": "分区号"
                        },
                        {
                            "field": "remark",
                            "editor": "string",
                            "required": false,
                            "label": "备注"
                        },
                        {
                            "field": "area",
                            "editor": "areaList",
                            "required": true,
                            "label": "分区矩形"
                        }
                    ]
                }
            ]
        }','rule118');
    """.trimIndent()

    override fun ddl(): List<String> = listOf(
        SQL_DEL,
        SQL_INSERT,
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The order matters: if the insert ran first, the delete would then remove the row it had
        // just added.
        listOf(SQL_DEL, SQL_INSERT).forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { log("run", "WARNING ${it.message}") }
        }
    }
}
