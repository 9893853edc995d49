/*
 * Replaces the rule_editor row for rule68 with a new JSON form definition. It first deletes any
 * row matching editid 68 or ruleno 'rule68', then inserts a fresh one. ddl() and run() use the
 * same two statements in the same order, delete before insert, so a rerun replaces the row instead
 * of adding a second one.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260331a_updateData_ruleEditor_rule68 : IPatchRunner {

    /**
     * Writes to the root Influx table, tagged with this object's simple class name and the
     * caller's method name. msg defaults to "called".
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    /**
     * Matches on either key, so a row is removed even if only its editid or only its ruleno
     * collides with the new row.
     */
    val sqlDelData = """DELETE FROM rule_editor WHERE editid in (68) OR ruleno = 'rule68';""".trimIndent()

    /**
     * The config is one JSON text inside a single-quoted SQL literal, so any apostrophe added to
     * the JSON must be doubled. Each "fields" entry gives a key, its editor type, whether it is
     * required and a default. The "array" editor of auto_yield_poles describes each element
     * through itemFields. trimIndent only drops the leading and trailing blank lines, because the
     * INSERT line starts at column 0.
     */
    val sqlUpdateData = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES(68, '{
  "ruleno": "rule68",
  "name": "Rule68ChargingConfig",
  "remark": "rule68 自动充电相关配置：低电量检测间隔、最短/最长充电时间、充电桩附近业务干涉时自动停止充电、是否强制满充与周期、是否禅让给低电量友车等。auto_yield_poles 为充电桩坐标及干涉范围（米）。",
  "fields": [
    {
      "field": "lowpower_detect_interval_seconds",
      "editor": "number",
      "required": true,
      "label": "低电量检测间隔(秒)",
      "default": 60
    },
    {
      "field": "min_charging_seconds",
      "editor": "number",
      "required": true,
      "label": "至少充电时间(秒)",
      "default": 60
    },
    {
      "field": "max_charging_seconds",
      "editor": "number",
      "required": true,
      "label": "最大充电时间(秒)",
      "default": 10800
    },
    {
      "field": "force_full_charging",
      "editor": "boolean",
      "required": true,
      "label": "是否强制满充",
      "default": true
    },
    {
      "field": "full_charge_days",
      "editor": "number",
      "required": true,
      "label": "最少几天强制充满一次",
      "default": 7
    },
    {
      "field": "auto_yield_friends",
      "editor": "boolean",
      "required": true,
      "label": "是否自动让给低电量友车充电",
      "default": true
    },
    {
      "field": "auto_yield_poles",
      "editor": "array",
      "required": false,
      "label": "充电桩干涉避让(坐标与范围米)",
      "itemFields": [
        {
          "field": "x",
          "editor": "number",
          "required": true,
          "label": "桩 X"
        },
        {
          "field": "y",
          "editor": "number",
          "required": true,
          "label": "桩 Y"
        },
        {
          "field": "meters",
          "editor": "number",
          "required": false,
          "label": "欧氏距离阈值(米)",
          "default": 2.35
        },
        {
          "field": "xmeters",
          "editor": "number",
          "required": false,
          "label": "同 Y 时 X 方向阈值(米)",
          "default": 2.35
        },
        {
          "field": "ymeters",
          "editor": "number",
          "required": false,
          "label": "同 X 时 Y 方向阈值(米)",
          "default": 2.35
        }
      ]
    }
  ]
}', 'rule68');

""".trimIndent()

    /**
     * Must list the same statements, in the same order, as run() executes.
     */
    override fun ddl(): List<String> {
        return listOf(sqlDelData, sqlUpdateData)
    }

    /**
     * The delete runs before the insert so the new row replaces an existing rule68 instead of
     * duplicating it.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) {
            log("run", msg)
        }

        val ss = arrayOf(sqlDelData, sqlUpdateData)
        for (sql in ss) {
            // a failing statement is only logged; the remaining ones still run
            runCatching {
                jdbc.execute(sql)
            }.onFailure {
                _log("WARNING ${it.message}")
            }
        }
    }
}
