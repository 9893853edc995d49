/*
 * Replaces the iBox V2 configuration step in sop_steps by deleting any row for the to-iboxv2.html
 * page and then inserting it afresh. Rerunning the patch therefore leaves a single row instead of
 * piling up duplicates. Each statement runs on its own, and a failure is logged before the next
 * one runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * SOP 步骤中新增 iBox V2 配置页面
 */
object V260826c_insertData_sopStep_iboxv2 : IPatchRunner {

    private fun info(method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)

    /**
     * The delete must run before the insert, because the insert alone would add another row on
     * every rerun.
     */
    val sqlDelData = """DELETE FROM sop_steps WHERE page_config in ('/admin/api/sop-group/to-iboxv2.html');"""
    val sqlInsertData = "INSERT INTO sop_steps (step_name,operation_type,page_config,status,created_at,updated_at,step_type) VALUES \n\t ('iBox V2配置','PAGE_CALL','/admin/api/sop-group/to-iboxv2.html',1,'2026-08-26 13:30:00','2026-08-26 13:30:00','common');\n"

    override fun ddl(): List<String> = listOf(sqlDelData, sqlInsertData)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // run builds its own list in the same order as ddl, delete first.
        val list = listOf(sqlDelData, sqlInsertData)
        list.forEach { sql ->
            runCatching {
                jdbc.execute(sql)
            }.onFailure {
                info("run", "WARNING ${it.message}")
            }
        }
    }
}
