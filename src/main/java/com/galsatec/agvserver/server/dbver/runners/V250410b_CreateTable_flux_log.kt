/*
 * Creates the flux_log table when the given table map lacks it and registers its column names in
 * that map. On every run it then empties the table and writes a fixed set of default rows.
 * Statements run in a fixed order: create, truncate, insert.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * flux_log 表补丁：建表，并清空后重新写入默认的 influx 查询规则
 */
object V250410b_CreateTable_flux_log : IPatchRunner {


    const val sqlCreateTable = """CREATE TABLE if not exists `flux_log` (
  `influx_id` int unsigned NOT NULL AUTO_INCREMENT COMMENT '异常ID',
  `measurements` varchar(100) COLLATE utf8mb4_unicode_ci DEFAULT NULL COMMENT 'influx关键字',
  `code` varchar(100) COLLATE utf8mb4_unicode_ci DEFAULT NULL COMMENT '查找关键字',
  `status` tinyint NOT NULL DEFAULT '1' COMMENT '状态(0-禁用 1-启用)',
  `include` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL,
  `not_include` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL,
  `or_include` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL,
  PRIMARY KEY (`influx_id`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='influx查询记录'
"""

    /**
     * Runs on every call to run, so any rows added or edited since the last run are dropped. In
     * MySQL, TRUNCATE also resets the AUTO_INCREMENT counter.
     */
    val truncateTable = "TRUNCATE TABLE `flux_log`;"

    /**
     * INSERT IGNORE skips rows that raise ignorable errors instead of aborting the whole
     * statement. The include, not_include and or_include values are stored as single
     * comma-separated strings.
     */
    val sqlInsertSopSteps = """
        INSERT IGNORE INTO flux_log (measurements,code,status,include,not_include,or_include) VALUES
	 ('rcsgateway8020','PLC-掉线-西门子',1,'S7FlowlineClient,master == null','',NULL),
	 ('rcsgateway8020','PLC-光电状态-西门子',1,'S7FlowlineClient,data=','',NULL),
	 ('httpapi','WMS-下单日志',1,'createv3','',NULL),
	 ('rcsgateway8020','WMS-上报接口异常',1,'JialinjieWmsService,exception','',''),
	 ('httpapi','RGS-下单日志',1,'createv1','',''),
	 ('rgs','RGS-上报接口异常',1,'ERROR','',NULL),
	 ('rgs','RGS-上报取货',1,'RGSContainer2LocationService,doAfterTake','',NULL),
	 ('rgs','RGS-上报放货',1,'RGSContainer2LocationService,doAfterPut','',NULL),
	 ('rgs','RGS-上报任务状态',1,'RGSUpdateTaskStatusService','','response,EXECUTING,COMPLETE,CANCEL'),
	 ('robot1','AGV-指令下发-1号机器人',1,'toSend','',''),
	 ('robot1','AGV-取货指令-1号机器人',1,'toSend,TakeBox','',''),
	 ('robot1','AGV-放货指令-1号机器人',1,'toSend,ReleaseBox','',''),
	 ('robot1','AGV-满充记录-1号机器人',1,'FullChar','',NULL);
""".trim()

    /**
     * Writes to the root influx table with id -1, tagging each entry with this object's simple
     * class name and the calling method.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this.javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(sqlCreateTable, truncateTable, sqlInsertSopSteps)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any) = info("run", msg)
        val tbl = "flux_log"
        // The table map passed in must be mutable at runtime, or the cast below throws.
        if (tables.containsKey(tbl).not()) {
            _log(sqlCreateTable)
            jdbc.update(sqlCreateTable)
            val t = TableInfo()
            t.tablename = tbl
            "influx_id,measurements,code,status,include,not_include,or_include".split(",").map {
                val c = ColumnInfo()
                c.tablename = tbl
                c.columnname = it.trim()
                c
            }.toMutableList().let { t.columns = it }
            t.also { (tables as MutableMap<String, TableInfo>)[tbl] = t }
        }
        // Each statement runs in its own runCatching, so a failed truncate still lets the insert
        // run. Failures are only logged and never thrown.
        for (sql in arrayOf(truncateTable, sqlInsertSopSteps)) {
            runCatching { jdbc.execute(sql) }.onFailure {
                _log("WARNING ${it.message}")
            }
        }
    }

}
