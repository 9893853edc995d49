/*
 * Adds five translation rows (Chinese, English, Japanese, page '-') for the rule116 settings to
 * sys_i18n in one INSERT IGNORE statement. run executes each string from ddl() in order, so ddl()
 * alone decides what is sent.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 为规则116（出叉前申请交管区域）添加 i18n 词条，已存在的词条由 INSERT IGNORE 跳过。
 */
object V261006b_AddData_i18n_rule116 : IPatchRunner {

    /**
     * Writes to the root Influx table under this object's simple class name and the given method
     * label; msg defaults to "called".
     */
    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = log("run", msg)

        // A failing statement is logged with its message and not rethrown, so the patch never
        // aborts on a SQL error.
        ddl().forEach {
            try {
                jdbc.execute(it)
            } catch (e: Throwable) {
                runLog("WARNING ${e.message}")
            }
        }
    }

    override fun ddl(): List<String> {
        return listOf(
            SQL_I18N,
        )
    }

    // 末尾保留一个换行
    private val SQL_I18N = """
            INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES
            	 ('TUSK申请URL','TUSK apply URL','TUSK申請URL','-'),
            	 ('厂商标识','Vendor id','ベンダー識別','-'),
            	 ('交管区域列表','Traffic-control area list','交管エリア一覧','-'),
            	 ('区域名','Area name','エリア名','-'),
            	 ('rule116 出叉前申请 TUSK 交管区：储位点在区域内则出叉前 POST type=1，成功才出叉；车身离开区域后 type=2 告知离开。行驶不拦截。','rule116 Apply TUSK traffic area before fork-out: POST type=1 when shelf point is inside; fork only on success; POST type=2 after the vehicle leaves the area. Driving is not blocked.','rule116 フォーク前にTUSK交管エリア申請: 棚点が一域内なら type=1。成功時のみ出叉。車体離脱後 type=2。走行は遮断しない。','-');

        """.trimIndent()
}
