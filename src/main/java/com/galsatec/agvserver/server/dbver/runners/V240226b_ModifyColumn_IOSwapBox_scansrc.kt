/*
 * Redefines the ioswap_box columns scansrc and scandst as unsigned tinyint, not null and default
 * 0, with comments listing the scan-mode codes. run queues both statements whenever ioswap_box is
 * in the table map, without checking the current column definitions. It sends them as one JDBC
 * batch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**料箱取放货时的扫码方式*/
object V240226b_ModifyColumn_IOSwapBox_scansrc: IPatchRunner {
    private const val SQL1 = """alter table ioswap_box modify scansrc tinyint unsigned not null default 0 comment '取货模式 0-不扫码 1-扫料箱码　2-扫货架码 3-扫货架码+料箱码'"""
    private const val SQL2 = """alter table ioswap_box modify scandst tinyint unsigned not null default 0 comment '放货模式 0-不扫码 1-扫货架码'"""

    fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(SQL1, SQL2)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val ddllist = mutableListOf<String>()
        tables["ioswap_box"]?.also {
            logRun(SQL1); ddllist.add(SQL1)
            logRun(SQL2); ddllist.add(SQL2)
        }
        // If ioswap_box is missing from the map, the list stays empty and no batch is sent.
        if (ddllist.isNotEmpty())
            jdbc.batchUpdate(*ddllist.toTypedArray())

    }

    private fun logRun(msg: Any?) = info("run", msg)
}
