/*
 * Rebuilds the rule_editor entry for rule25. It first deletes any row matching either its id or
 * its rule number, then inserts one row whose config column holds a JSON form description. The
 * statements run one after the other, and each is guarded separately. If the delete fails, the
 * warning is logged and the insert is still attempted.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 *  重建 rule_editor 中 rule25 的配置
 */
object V260513a_updateData_ruleEditor_rule25 : IPatchRunner {
    /**
     * 操作记录到日志
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    /**
     * Matching on either editid 25 or ruleno 'rule25' removes both a row holding that id under
     * another rule number and a rule25 row stored under another id. When both statements succeed,
     * only the newly inserted row carries either value.
     */
    private val SQL_DEL = """
        DELETE FROM rule_editor WHERE editid = 25 OR ruleno = 'rule25';
    """.trimIndent()

    /**
     * The JSON is a single-quoted SQL literal, so any apostrophe added to it must be doubled. Each
     * item has a name, a from and goal Area2D pair, a radarflag boolean and a radarmode select
     * whose default of 99 matches the first option. The JSON's own ruleno agrees with the ruleno
     * column.
     */
    private val SQL_INSERT = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES
(25,'{
    "ruleno": "rule25",
    "name": "Rule25ForceRadarFlag",
    "remark": "rule25规则用于车从from区域前往goal区域 则：强制关闭/开启雷达避障",
    "fields": [
        {
            "field": "items",
            "editor": "array",
            "required": true,
            "label": "避障区域管理",
            "itemFields": [
                {
                    "field": "name",
                    "label": "规则名称",
                    "editor": "string",
                    "required": true
                },
                {
                    "field": "from",
                    "label": "起点",
                    "editor": "Area2D",
                    "required": true
                },
                {
                    "field": "goal",
                    "label": "目标",
                    "editor": "Area2D",
                    "required": true
                },
                {
                    "field": "radarflag",
                    "label": "是否开启避障",
                    "editor": "boolean",
                    "required": true
                },
                {
                    "field": "radarmode",
                    "label": "雷达模式",
                    "editor": "select",
                    "required": true,
                    "default": 99,
                    "options": [
                        {
                            "value": 99,
                            "label": "关避障+低速模式(默认)"
                        },
                        {
                            "value": 0,
                            "label": "关避障+高速模式"
                        },
                        {
                            "value": 1,
                            "label": "开避障+高速模式"
                        },
                        {
                            "value": 98,
                            "label": "开避障+低速模式"
                        }
                    ]
                }
            ]
        }
    ]
}','rule25');
    """.trimIndent()


    /**
     * Returns the same statements as run, in the same order.
     */
    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT)

    /**
     * 运行步骤
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = log("run", msg)
        // The delete must come before the insert, because the reverse order would remove the row
        // that was just inserted.
        for (sql in listOf(SQL_DEL, SQL_INSERT)) {
            runCatching {
                // If the insert fails, only a warning is logged. After a successful delete this
                // leaves no rule25 row, and the caller is not told.
                jdbc.execute(sql)
            }.onFailure { runLog("WARNING ${it.message}") }
        }
    }


}
