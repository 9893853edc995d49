/*
 * Replaces the sop_steps entry for the to-ibox page by deleting any row with that page_config and
 * then inserting one fresh row. Each statement runs in its own try, so a failure is logged as a
 * warning and the next statement still runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * sop_steps 插入数据 增加‘配置ibox’步骤
 */
object V260206b_insertData_sopStep : IPatchRunner {

    /**
     * Deleting by page_config before the insert means repeated runs leave one row for this page
     * rather than several.
     */
    val sqlDelData = "DELETE FROM sop_steps WHERE page_config in ('/admin/api/sop-group/to-ibox.html');"
    val sqlInsertData =
        "INSERT INTO sop_steps (step_name,operation_type,page_config,status,created_at,updated_at,step_type) VALUES \n" +
                "\t ('配置ibox','PAGE_CALL','/admin/api/sop-group/to-ibox.html',1,'2025-05-29 08:52:58','2026-02-06 15:13:27','common');\n\n"

    private fun log(method:String,msg:Any?="called") {
        InfluxLogger.log(InfluxTable.root,-1, javaClass.simpleName,method,msg)
    }

    override fun ddl(): List<String> = listOf(
        sqlDelData,
        sqlInsertData
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = log("run", msg)

        listOf(
            sqlDelData,
            sqlInsertData
        ).forEach { sql ->
            try{
                // The insert is still attempted if the delete fails.
                jdbc.execute(sql)
            }catch (e:Throwable){
                runLog("WARNING ${e.message}")
            }
        }
    }

}
