/*
 * Replaces the rule_editor row that describes the rule96 editor form. A stale row is removed, then
 * a row with editid 96 is inserted; its JSON config lists two optional fields, name and enabled,
 * with enabled defaulting to true. run and ddl() hold the same two statements in the same order,
 * so a change to one list must be copied to the other.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 补齐 rule96（基于目的地距离优先级：按机器人当前位置到目的地的曼哈顿距离计算优先级，场景生效）的 rule_editor 元数据。
 * - 删除旧记录后添加 rule96 的规则编辑器 json
 */
object V261007a_updateData_ruleEditor_rule96 : IPatchRunner {

    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = log("run", msg)

        // DELETE must come before INSERT so that a rerun replaces the row instead of adding a
        // second one. Each failure is only logged, so the INSERT still runs if the DELETE fails.
        arrayOf(SQL_DEL, SQL_INSERT).forEach {
            try {
                jdbc.execute(it)
            } catch (e: Throwable) {
                runLog("WARNING ${e.message}")
            }
        }
    }

    override fun ddl(): List<String> {
        return listOf(
            SQL_DEL,
            SQL_INSERT,
        )
    }

    private val SQL_DEL = """
            DELETE FROM rule_editor WHERE editid = 96 OR ruleno = 'rule96';
        """.trimIndent()

    /**
     * The JSON sits inside a single-quoted SQL literal, so any apostrophe added to it must be
     * escaped.
     */
    private val SQL_INSERT = """
            INSERT INTO rule_editor (editid, config, ruleno) VALUES
            (96,'{
                "ruleno": "rule96",
                "name": "Rule96EnableDistancePriority",
                "remark": "rule96 启用基于目的地距离的优先级：按机器人当前位置到目的地的曼哈顿距离计算优先级。按场景生效，场景内任一启用的 rule96 记录即生效；未启用或目的地无效时使用默认距离优先级 999.9。",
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
            }','rule96');
        """.trimIndent()
}
