/*
 * Adds one row to the agv_error_code table as a data patch. ddl exposes the insert statement, and
 * run executes that same statement through JdbcTemplate, logging any failure as a warning instead
 * of throwing it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V241102a_AddData_AgvErrorCode : IPatchRunner {

    /**
     * Writes to the Influx root table under this object's simple class name and the given method
     * label; msg defaults to "called".
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    //--------------------------------------------------------------------------

    override fun ddl(): List<String> {
        return listOf(sqlInsert60433to60500)
    }

    //--------------------------------------------------------------------------

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Each statement runs in its own runCatching, so a failure is logged and the next
        // statement still runs; run never throws for a SQL error.
        arrayOf(
            sqlInsert60433to60500
        ).forEach { sql ->
            runCatching {
                // INSERT IGNORE makes MySQL skip a row that clashes with an existing unique key
                // rather than fail, so a repeated run does not raise a duplicate-key error.
                jdbc.execute(sql)
            }.onFailure { e ->
                this.runLog("WARNING ${e.message}")
            }
        }
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    val sqlInsert60433to60500 : String = """
                INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
                 (36386,0,0,'三联码视觉识别失败','00','AGV',1,'Tri-code vision recognition failed')
    """.trimIndent()


    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    private fun runLog(msg: Any?) {
        log("run", msg)
    }

}
