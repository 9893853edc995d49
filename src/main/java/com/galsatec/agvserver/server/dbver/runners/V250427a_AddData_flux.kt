/*
 * Rebuilds the flux_log table contents by emptying it and then inserting a fixed set of 14 rows.
 * ddl() returns the two SQL strings as a list, and run() executes them through a JdbcTemplate,
 * both in the order delete then insert. In run(), each statement is tried on its own, so a failure
 * is logged to InfluxDB under this object's class name and the next statement still runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250427a_AddData_flux : IPatchRunner {
    /**
     * TRUNCATE runs first so the insert starts from an empty table. If it fails, the insert still
     * runs against the old rows, and INSERT IGNORE then skips any row that clashes with a unique
     * key instead of failing the whole statement.
     */
    val sqlDeleteData = """
        TRUNCATE TABLE `flux_log`;
    """.trimIndent()

    // Only the outer whitespace is trimmed; each row keeps its leading tab and space.
    val sqlInsertData = """INSERT IGNORE INTO flux_log (measurements,code,status,include,not_include,or_include) VALUES
	 ('rcsgateway8020','PLC-掉线-西门子',1,'S7FlowlineClient,master == null','',NULL),
	 ('rcsgateway8020','PLC-光电状态-西门子',1,'S7FlowlineClient,data=','',NULL),
	 ('httpapi','WMS-下单日志',1,'createv3','',NULL),
	 ('rcsgateway8020','WMS-上报接口异常',1,'JialinjieWmsService','','"success":false'),
	 ('httpapi','RGS-下单日志',1,'createv1','',''),
	 ('rgs','RGS-上报接口异常',1,'ERROR','',NULL),
	 ('rgs','RGS-上报取货',1,'RGSContainer2LocationService,doAfterTake','',NULL),
	 ('rgs','RGS-上报放货',1,'RGSContainer2LocationService,doAfterPut','',NULL),
	 ('rgs','RGS-上报任务状态',1,'RGSUpdateTaskStatusService','','response,EXECUTING,COMPLETE,CANCEL'),
	 ('robot1','AGV-指令下发-1号机器人',1,'toSend','',''),
	 ('robot1','AGV-取货指令-1号机器人',1,'toSend,TakeBox','',''),
	 ('robot1','AGV-放货指令-1号机器人',1,'toSend,ReleaseBox','',''),
	 ('robot1','AGV-满充记录-1号机器人',1,'FullChar','',NULL),
	 ('rcsgateway8020','MODBUS-光电状态',1,'ReginaFlowlineClientV2','','');

""".trim()

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(
            sqlDeleteData,
            sqlInsertData,
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        listOf(
            sqlDeleteData,
            sqlInsertData,
        ).forEach {
            kotlin.runCatching { jdbc.execute(it) }.onFailure {
                runLog("WARNING ${it.message}")
            }
        }
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
