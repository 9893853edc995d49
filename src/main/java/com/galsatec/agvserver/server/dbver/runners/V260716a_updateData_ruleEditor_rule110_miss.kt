/*
 * Replaces the editor definition of rule110 in rule_editor with a JSON config that adds an
 * optional "miss" field, and adds its translations to sys_i18n. ddl() returns three statements in
 * a fixed order: delete, insert, then i18n upsert. run executes them one by one through
 * JdbcTemplate. The delete has to come before the insert so that reapplying the patch leaves a
 * single rule110 row. A failing statement is only logged, and the remaining statements still run.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * rule110 编辑器字段调整：新增「误差 miss」
 */
object V260716a_updateData_ruleEditor_rule110_miss : IPatchRunner {

    /**
     * Writes to the root Influx table with -1, and tags each entry with this object's simple class
     * name and the calling method; msg defaults to "called".
     */
    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(
            InfluxTable.root, -1,
            javaClass.simpleName, method, msg
        )

    /**
     * Matches on editid 110 or ruleno 'rule110', so a stale row that matches on only one of the
     * two keys is also cleared before the reinsert.
     */
    private val SQL_DEL = """
        DELETE FROM rule_editor WHERE editid = 110 OR ruleno = 'rule110';
    """.trimIndent()

    /**
     * The whole config is one single-quoted SQL literal, so any single quote added to the JSON
     * text would end the string early and break the statement; "miss" is optional with a default
     * of 0.15.
     */
    private val SQL_INSERT = """
        INSERT INTO rule_editor (editid, config, ruleno) VALUES
        (110,'{
            "ruleno": "rule110",
            "name": "Rule110ForkHeightZone",
            "remark": "rule110 货叉高度区域：发车前检查本段最短路径是否途经限高区；高度未达标则停步调叉后再前进。多区限高无交集时拒放行并告警，须在地图两区之间配置停车检查点分段。误差用于判定货叉高度是否合规；车体上报高度与 RCS 目标存在标定/换算偏差，现场建议误差 ≥ 0.15 米。",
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
                },
                {
                    "field": "area",
                    "label": "选择区域",
                    "editor": "Area2D",
                    "required": true
                },
                {
                    "field": "heightMin",
                    "label": "最低高度（米）",
                    "editor": "number",
                    "required": true,
                    "default": 0.0
                },
                {
                    "field": "heightMax",
                    "label": "最高高度（米）",
                    "editor": "number",
                    "required": true,
                    "default": 10.0
                },
                {
                    "field": "miss",
                    "label": "误差（米）",
                    "editor": "number",
                    "required": false,
                    "default": 0.15
                },
                {
                    "field": "lift_timeout_s",
                    "label": "举升超时（秒）",
                    "editor": "number",
                    "required": false,
                    "default": 30
                }
            ]
        }','rule110');
    """.trimIndent()

    /**
     * Adds two rows on page '-': the rule remark and the miss label; on a duplicate key, en and jp
     * are replaced only by a non-null, non-empty new value (an existing en 'X' becomes 'Tolerance
     * (m)'), and cn is never updated.
     */
    private val SQL_I18N = """
        INSERT INTO sys_i18n (page, cn, en, jp) VALUES
        ('-', 'rule110 货叉高度区域：发车前检查本段最短路径是否途经限高区；高度未达标则停步调叉后再前进。多区限高无交集时拒放行并告警，须在地图两区之间配置停车检查点分段。误差用于判定货叉高度是否合规；车体上报高度与 RCS 目标存在标定/换算偏差，现场建议误差 ≥ 0.15 米。', 'rule110 Fork Height Zone: before moving, check if the shortest path enters a height-limit zone; if height is out of range, stop and adjust the fork first. Conflicting multi-zone limits reject move and alert — add a checkpoint between zones on the map. Tolerance (miss) defines compliance; reported fork height may differ from RCS target due to vehicle calibration — use miss ≥ 0.15 m on site.', 'rule110 フォーク高さエリア: 発車前に最短経路が制限高エリアを通るか確認。高さが範囲外なら停止してフォーク調整後に前進。複数エリアの制限高が交差しない場合は拒否して警報 — 地図上で区間に停車チェックポイントを配置。誤差（miss）は合规判定用。車体報告高さとRCS目標は標定/換算差があるため、現場では miss ≥ 0.15 m を推奨。'),
        ('-', '误差（米）', 'Tolerance (m)', '誤差（m）')
        ON DUPLICATE KEY UPDATE
          en = IF(VALUES(en) IS NOT NULL AND VALUES(en) <> '', VALUES(en), en),
          jp = IF(VALUES(jp) IS NOT NULL AND VALUES(jp) <> '', VALUES(jp), jp);
    """.trimIndent()

    /**
     * The position of each statement in this list is also its execution order in run.
     */
    override fun ddl() = listOf(SQL_DEL, SQL_INSERT, SQL_I18N)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)
        // Each statement runs separately and errors are caught, so run never throws; a failed
        // DELETE is logged and the INSERT is still attempted.
        ddl().forEach { sql ->
            runCatching { jdbc.execute(sql) }.onFailure { e ->
                _log("WARNING ${e.message}")
            }
        }
    }
}
