/*
 * Patch that adds one error code row and four translated text rows for the fork height zone rule.
 * ddl lists the two inserts, and run executes each of them in turn.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** rule110: 货叉高度区域限高相关错误码 + i18n 词条。 */
object V260715b_AddData_errorCode_i18n_rule110 : IPatchRunner {
    /**
     * INSERT IGNORE skips a row that collides with an existing unique key instead of failing, so a
     * rerun does not abort on rows already present.
     */
    private val SQL_ERROR = """
INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
	 (90313,0,0,'货叉高度区域限高冲突或举升超时','00','RCS',1,'Fork height zone conflict or lift timeout')
    """.trimIndent()

    private val SQL_I18N = """
INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES
	 ('最低高度（米）','Min height (m)','最低高さ（m）','-'),
	 ('最高高度（米）','Max height (m)','最高高さ（m）','-'),
	 ('举升超时（秒）','Lift timeout (sec)','リフトタイムアウト（秒）','-'),
	 ('rule110 货叉高度区域：发车前检查本段最短路径是否途经限高区；高度未达标则停步调叉后再前进。多区限高无交集时拒放行并告警，须在地图两区之间配置停车检查点分段。','rule110 Fork Height Zone: before moving, check if the shortest path enters a height-limit zone; if height is out of range, stop and adjust the fork first. Conflicting multi-zone limits reject move and alert — add a checkpoint between zones on the map.','rule110 フォーク高さエリア: 発車前に最短経路が制限高エリアを通るか確認。高さが範囲外なら停止してフォーク調整後に前進。複数エリアの制限高が交差しない場合は拒否して警報 — 地図上で区間に停車チェックポイントを配置。','-');

""".trimIndent()

    /**
     * Logs to the root Influx table under this object's class name, with -1 as the numeric
     * argument.
     */
    private fun log(method: String, msg: Any="called") = InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg )

    override fun ddl(): List<String> = listOf(SQL_ERROR, SQL_I18N)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Each statement runs in its own try, so a failed error code insert does not stop the i18n
        // insert. Failures are only logged as warnings and never rethrown.
        ddl().forEach { sql -> try { jdbc.execute(sql) } catch (e: Throwable) { log("run", "WARNING ${e.message}") } }
    }
}
