/*
 * Replaces the flux_log contents with 17 fixed rows: the 14 of the V250427a_AddData_flux runner
 * plus three JialinjieWmsService rows, each with a non-empty not_include value. The table is
 * truncated first, then filled by one multi-row INSERT. ddl() lists the two statements, and run()
 * executes them in that order through JdbcTemplate. A failing statement is written to InfluxDB as
 * a WARNING tagged with this object's class name, and the next one still runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250429a_AddData_flux : IPatchRunner {
    /**
     * Unlike the earlier flux runner, the insert here has no IGNORE, so it relies on this
     * truncate: if old rows remain and clash with a unique key, the INSERT raises an error, which
     * run() only logs.
     */
    val sqlDeleteData = """
        TRUNCATE TABLE `flux_log`;
    """.trimIndent()

    // Only the outer whitespace is trimmed; each row keeps its leading tab and space.
    val sqlInsertData = """INSERT INTO flux_log (measurements,code,status,include,not_include,or_include) VALUES
	 ('rcsgateway8020','PLC-掉线-西门子',1,'S7FlowlineClient,master == null','',NULL),
	 ('rcsgateway8020','PLC-光电状态-西门子',1,'S7FlowlineClient,data=','',NULL),
	 ('httpapi','WMS-下单日志',1,'createv3','',NULL),
	 ('rcsgateway8020','WMS-上报接口异常',1,'JialinjieWmsService','','"success":false'),
	 ('rcsgateway8020','WMS-上报取货',1,'JialinjieWmsService,boxTakenNotify','JialinjieWmsService:total_queued_requests size=0',''),
	 ('rcsgateway8020','WMS-上报放货',1,'JialinjieWmsService,BoxReleasedNotify','JialinjieWmsService:total_queued_requests size=0',''),
	 ('rcsgateway8020','WMS-上报任务状态',1,'JialinjieWmsService,BoxStatusNotify','JialinjieWmsService:total_queued_requests size=0',''),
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
