/*
 * Re-creates SOP step 34, which calls the WCS configuration page. It deletes every sop_steps row
 * that points at that page and then inserts the row again with a fixed id, status, type and
 * timestamps. run executes the delete and then the insert, logging failures instead of throwing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 *  sop_steps
 *
 *  重新写入 step 34（配置WCS）的页面步骤
 */
object V251029b_AddData_sop : IPatchRunner {
    private  fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)

    /**
     * Matches on page_config rather than step_id, so every step bound to this page is removed, not
     * only step 34.
     */
    val sqlDeleteData = """
            delete from sop_steps where page_config ="/admin/api/sop-group/to-flowline.html";
         """.trimIndent()

    /**
     * trim strips the surrounding whitespace so that only the statement itself is sent.
     */
    val sqlInsertData = """ 
            INSERT INTO sop_steps (step_id, step_name, operation_type, page_config, status, created_at, updated_at, step_type) VALUES
(34, '配置WCS', 'PAGE_CALL', '/admin/api/sop-group/to-flowline.html', 1, '2025-05-29 08:52:58', '2025-10-29 11:00:39', 'common');
            """.trim()

    override fun ddl(): List<String> = listOf(sqlDeleteData,sqlInsertData)
    // 逐条执行，失败只记录警告
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        listOf(sqlDeleteData,sqlInsertData).forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { runLog("WARNING ${it.message}")  }
        }
    }

    private  fun runLog( msg: Any?) = log("run", msg)
}
