/*
 * Replaces the whole contents of sop_steps with a fixed list of nineteen page-call steps. run
 * executes the truncate and then two insert batches through the JdbcTemplate, and ddl returns the
 * same three statements in the same order. Each statement is guarded on its own, so a failure is
 * logged as a warning and the next statement still runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 *   sop步骤列表
 */
object V260507b_insertData_sopStep : IPatchRunner {
    /**
     * 操作记录到日志
     */
    private fun log(method: String, msg: Any? = "called") {
        // Writes to the root Influx table with -1 as the second argument and the runtime class's
        // simple name as the source; msg defaults to "called".
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    /**
     * Emptying the table first means that, when every statement succeeds, sop_steps ends up
     * holding exactly the listed rows, whatever it held before.
     */
    val sqlTruncateData = "TRUNCATE TABLE sop_steps;"

    /**
     * 插入sop步骤
     */
    val sqlInsertData1 = """INSERT INTO sop_steps (step_name,operation_type,page_config,status,created_at,updated_at,step_type) VALUES 
 	  ('分区调度','PAGE_CALL','/admin/api/sop-group/to-get-projectarea.html',1,'2026-01-09 16:34:21','2026-05-06 16:08:53','common'), 
 	  ('IBox配置','PAGE_CALL','/admin/api/sop-group/to-ibox.html',1,'2025-05-29 08:52:58','2026-05-06 16:08:26','common'), 
 	  ('规则导出','PAGE_CALL','/admin/api/sop-group/to-getrule-export.html',1,'2026-01-09 16:34:21','2026-05-06 16:08:53','common'), 
 	  ('输送线-Modbus','PAGE_CALL','/admin/api/sop-group/to-regina.html',1,'2025-05-29 08:52:58','2026-05-06 16:07:06','common'), 
 	  ('输送线-S7协议','PAGE_CALL','/admin/api/sop-group/to-plc.html',1,'2025-04-10 21:37:47','2026-05-06 16:07:06','common'), 
 	  ('WCS对接','PAGE_CALL','/admin/api/sop-group/to-flowline.html',1,'2025-05-29 08:52:58','2026-05-06 16:07:06','common'), 
 	  ('规则编辑器','PAGE_CALL','/admin/api/sop-group/to-getrule-general.html',1,'2025-04-10 21:37:47','2026-05-06 16:02:14','common'), 
 	  ('重叠点检查','PAGE_CALL','/admin/api/sop-group/to-get-closepoint.html',1,'2025-04-10 21:37:47','2026-05-06 15:58:06','common'), 
 	  ('泊车点','PAGE_CALL','/admin/api/sop-group/to-parking.html',1,'2026-01-09 16:34:21','2026-05-06 16:03:02','common'), 
 	  ('RGS对接','PAGE_CALL','/admin/api/sop-group/to-rgs.html',1,'2026-01-09 16:34:21','2026-05-06 16:08:17','common');""".trimIndent()

    /**
     * This second batch holds nine rows and uses the same column order as the first batch of ten.
     * Every row has status 1 and step_type 'common'.
     */
    val sqlInsertData2 = """INSERT INTO sop_steps (step_name,operation_type,page_config,status,created_at,updated_at,step_type) VALUES 
 	  ('WMS对接','PAGE_CALL','/admin/api/sop-group/to-wms.html',1,'2026-01-09 16:34:21','2026-05-06 16:07:06','common'), 
 	  ('巷道控制','PAGE_CALL','/admin/api/sop-group/to-getrule48-64.html',1,'2026-01-09 16:34:21','2026-05-06 16:06:32','common'), 
 	  ('任务优先级','PAGE_CALL','/admin/api/sop-group/to-getrule33-34.html',1,'2026-01-09 16:34:21','2026-05-06 16:06:32','common'), 
 	  ('通用规则','PAGE_CALL','/admin/api/sop-group/to-getrule-noxy.html',1,'2026-01-09 16:34:21','2026-05-06 16:06:32','common'), 
 	  ('出库合并','PAGE_CALL','/admin/api/sop-group/to-getrule41.html',1,'2026-01-09 16:34:21','2026-05-06 16:06:32','common'), 
 	  ('入库合并','PAGE_CALL','/admin/api/sop-group/to-getrule39.html',1,'2026-01-09 16:34:21','2026-05-06 16:06:32','common'), 
 	  ('关键库位','PAGE_CALL','/admin/api/sop-group/tocreate-flag.html',1,'2026-01-09 16:34:21','2026-05-06 16:07:44','common'), 
 	  ('区域组','PAGE_CALL','/admin/api/sop-group/tocreate-zone.html',1,'2026-01-09 16:34:21','2026-05-06 16:06:32','common'), 
 	  ('运单池','PAGE_CALL','/admin/api/sop-group/tocreate-pool.html',1,'2026-01-09 16:34:21','2026-05-06 16:03:02','common');""".trimIndent()


    /**
     * Lists the same statements that run executes, in the same order.
     */
    override fun ddl(): List<String> = listOf(sqlTruncateData, sqlInsertData1, sqlInsertData2)

    /**
     * 运行步骤
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = log("run", msg)
        // The truncate must come before the inserts. If the truncate fails, the inserts still run
        // against the existing rows.
        for (sql  in listOf(sqlTruncateData, sqlInsertData1, sqlInsertData2)  )
            // runCatching catches any failure, so it neither stops the remaining statements nor
            // reaches the caller. Only the exception message is logged.
            runCatching {
                // Each string is a complete statement, sent as-is with no bound parameters.
                jdbc.execute(sql)
            }.onFailure { runLog("WARNING ${it.message}") }
    }


}
