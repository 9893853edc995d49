/*
 * Rewrites the rule117 row of rule_editor by deleting any existing match and inserting a fresh
 * config JSON that describes the rule's editor fields. ddl() and run use the same two statements
 * in the same order. run executes each one separately, so a failure is logged rather than thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 重新写入 rule_editor 中 rule117（定时重启工控机）的配置
 */
object V261030a_updateData_ruleEditor_rule117 : IPatchRunner {

    /**
     * Matching on either editid 117 or ruleno 'rule117' also clears a row that holds only one of
     * the two keys before the insert writes both.
     */
    private val SQL_DEL = """DELETE FROM rule_editor WHERE editid = 117 OR ruleno = 'rule117';"""
    /**
     * The config JSON lists form fields by editor type. Per its labels, dayList values 1 to 7 mean
     * Monday to Sunday, and an empty robotList means every robot in the scene. A timeTo earlier
     * than timeFrom, such as 23:30 to 00:30, means a window that crosses midnight.
     */
    private val SQL_INSERT = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(117,'{
    "ruleno": "rule117",
    "name": "Rule117AutoRebootIPC",
    "remark": "rule117 定时重启工控机：星期+时间窗口内，车辆无任何任务（含充电/泊车）且空闲时下发 reboot-ipc；下发后锁车直到掉线再上线（最长10分钟）；同场景同时重启台数受上限控制。",
    "fields": [
        {
            "field": "name",
            "editor": "string",
            "required": false,
            "label": "规则名称"
        },
        {
            "field": "enabled",
            "editor": "boolean",
            "required": true,
            "label": "是否启用",
            "default": true
        },
        {
            "field": "robotList",
            "label": "适用车辆（空=本场景全部）",
            "editor": "dbMultiSelect",
            "required": false,
            "table": "agv_robot",
            "valueField": "robot_id",
            "labelField": "robot_name",
            "valueType": "number"
        },
        {
            "field": "dayList",
            "editor": "multiSelect",
            "required": true,
            "label": "允许的星期",
            "valueType": "number",
            "selectButtonLabel": "选择星期",
            "options": [
                { "value": 1, "label": "周一" },
                { "value": 2, "label": "周二" },
                { "value": 3, "label": "周三" },
                { "value": 4, "label": "周四" },
                { "value": 5, "label": "周五" },
                { "value": 6, "label": "周六" },
                { "value": 7, "label": "周日" }
            ]
        },
        {
            "field": "timeFrom",
            "editor": "string",
            "required": true,
            "label": "窗口起点 HH:mm",
            "default": "20:00"
        },
        {
            "field": "timeTo",
            "editor": "string",
            "required": true,
            "label": "窗口终点 HH:mm（小于起点为跨零点）",
            "default": "20:30"
        },
        {
            "field": "minIntervalHours",
            "editor": "number",
            "required": true,
            "label": "距上次成功重启最小间隔（小时）",
            "default": 24
        },
        {
            "field": "logExpiredSeconds",
            "editor": "number",
            "required": true,
            "label": "回执等待超时（秒）",
            "default": 300
        },
        {
            "field": "maxConcurrent",
            "editor": "number",
            "required": true,
            "label": "同场景同时重启上限（台）",
            "default": 1
        }
    ]
}','rule117');"""

    override fun ddl() = listOf(SQL_DEL, SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        (listOf(SQL_DEL, SQL_INSERT)).forEach {
            runCatching { jdbc.execute(it) }
                .onFailure { e -> logRun("WARNING ${e.message}") }
        }
    }

    private fun logRun(msg: Any?) {
        log("run",msg)
    }

    /**
     * Writes to InfluxTable.root under this object's simple class name and the given method name.
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

}
