/*
 * Creates the sop_steps table when the supplied table map has no entry for it, and then records
 * that table and its column names in the map. Whether or not the table was created, it then
 * empties the table and reloads fifteen fixed step rows. ddl() returns the same three statements
 * in the order that run executes them. A failure in the create step is not caught, but a failure
 * in the truncate or the insert is only logged as a warning, and the next statement still runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

// sop_steps <配置步骤> 数据表
object V250410b_CreateTable_sop_steps: IPatchRunner {
    /**
     * Sends the message to InfluxLogger under the root table with -1, this object's simple class
     * name and the method name; msg defaults to "called".
     */
    private fun info(method:String, msg: Any?="called") = InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)

    /**
     * The if-not-exists clause keeps this statement harmless when the table already exists but the
     * map lacks it. step_id, status and both timestamps have defaults, so the inserts below can
     * omit them.
     */
    const val sqlCreateTable = """CREATE TABLE if not exists `sop_steps` (
  `step_id` int unsigned NOT NULL AUTO_INCREMENT COMMENT '步骤ID',
  `step_name` varchar(100) NOT NULL COMMENT '步骤名称',
  `operation_type` enum('API_CALL','PAGE_CALL') NOT NULL COMMENT '操作类型',
  `page_config` varchar(100) CHARACTER SET utf8mb4 COLLATE utf8mb4_0900_ai_ci DEFAULT NULL COMMENT '页面配置地址',
  `status` tinyint NOT NULL DEFAULT '1' COMMENT '状态(0-禁用 1-启用)',
  `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
  `updated_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
  PRIMARY KEY (`step_id`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_0900_ai_ci  COMMENT='配置步骤'
"""

    /**
     * In MySQL, TRUNCATE also resets AUTO_INCREMENT, so with default increment settings the
     * reloaded rows get step_id 1 to 15 in the listed order.
     */
    val truncateTable = "TRUNCATE TABLE `sop_steps`;"

    /**
     * Two rows (获取坐标 and rule52-优先类型) start disabled with status 0. trim() removes the leading and
     * trailing whitespace around the whole statement.
     */
    val sqlInsertSopSteps = """INSERT INTO sop_steps (step_name,operation_type,page_config,status) VALUES
	 ('变更泊车点','PAGE_CALL','/admin/api/sop-group/to-parking.html',1),
	 ('创建运单池','PAGE_CALL','/admin/api/sop-group/tocreate-pool.html',1),
	 ('创建区域组','PAGE_CALL','/admin/api/sop-group/tocreate-zone.html',1),
	 ('获取坐标','PAGE_CALL','/admin/api/sop-group/to-getpoint.html',0),
	 ('配置关键库位','PAGE_CALL','/admin/api/sop-group/tocreate-flag.html',1),
	 ('rule39、52、60-合并入库','PAGE_CALL','/admin/api/sop-group/to-getrule39.html',1),
	 ('rule41、52-合并出库','PAGE_CALL','/admin/api/sop-group/to-getrule41.html',1),
	 ('rule52-优先类型','PAGE_CALL','/admin/api/sop-group/to-getrule52.html',0),
	 ('rule-no坐标轴','PAGE_CALL','/admin/api/sop-group/to-getrule-noxy.html',1),
	 ('rule33、34-优先级','PAGE_CALL','/admin/api/sop-group/to-getrule33-34.html',1),
	 ('rule48、64-巷道','PAGE_CALL','/admin/api/sop-group/to-getrule48-64.html',1),
	 ('配置WMS','PAGE_CALL','/admin/api/sop-group/to-wms.html',1),
	 ('配置RGS','PAGE_CALL','/admin/api/sop-group/to-rgs.html',1),
	 ('配置PLC','PAGE_CALL','/admin/api/sop-group/to-plc.html',1),
	 ('分区调度','PAGE_CALL','/admin/api/sop-group/to-get-projectarea.html',1);
""".trim()

    override
    fun ddl(): List<String> {
        return listOf(sqlCreateTable, truncateTable, sqlInsertSopSteps)
    }

    override
    fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tbl = "sop_steps"
        // Creation uses update() outside any try, so an error here escapes run before any rows are
        // loaded.
        if( tables.containsKey( tbl ) == false ) {
            with( sqlCreateTable ) {
                runLog( this )
                jdbc.update( this )
            }
            (tables as MutableMap<String, TableInfo>)[tbl] = TableInfo().apply {
                tablename = tbl
                // Each column name is split on commas and trimmed before being stored.
                with("step_id,step_name,description,operation_type,page_config,status,created_at,updated_at".split(',')) {
                    columns = this.map { column ->
                        ColumnInfo().apply {
                            tablename = tbl
                            columnname = column.trim()
                        }
                    }.toMutableList()
                }
            }
        }
        // The truncate must come first; reversing the two would wipe the rows just inserted.
        // Because each statement is caught separately, the insert still runs if the truncate
        // fails, which would add the fifteen rows beside any existing ones.
        with( arrayOf( truncateTable, sqlInsertSopSteps ) ) {
            this.forEach {
                try {
                    jdbc.execute( it )
                } catch(e: Throwable) {
                    runLog("WARNING ${e.message}")
                }
            }
        }
    }

    /**
     * Tags every message from run with the method name "run".
     */
    private fun runLog(msg: Any?) { info("run", msg) }
}
