/*
 * Patch runner that redefines agv_error_code.level_code as a non-null int with default 3, and then
 * remaps the existing levels. run executes the column change and the two updates in that order. It
 * logs any failure and continues with the next statement, and ddl() lists the same sequence.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V251010a_updateData_agvErrorCode : IPatchRunner {
    val sqlAddColumn="""
alter table agv_error_code MODIFY COLUMN level_code int DEFAULT 3 NOT NULL COMMENT '严重程度（0-DEBUG 1-INFO 2-WARN 3-ERROR）';
        """.trimIndent()

    /**
     * Every level above 0 becomes 3, and rows at 0 stay unchanged. This must run before
     * sqlUpdateINFOData, or it would turn the codes set to 1 back to 3. Example: code 21113 at
     * level 2 goes to 3 here, then to 1.
     */
    val sqlUpdateData="""
        update agv_error_code set level_code = 3 where level_code > 0;
    """.trimIndent()
    /**
     * The column comment maps 1 to INFO, so these three codes end at the INFO level.
     */
    val sqlUpdateINFOData="""
        update agv_error_code set level_code = 1 where error_code in (21113, 21114, 21115);
    """.trimIndent()

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(
            table = InfluxTable.root,
            robotid = -1L,
            classtag = this::class.java.simpleName,
            methodtag = method,
            msg = msg
        )
    }
    override fun ddl(): List<String> = listOf(
        sqlAddColumn
        ,sqlUpdateData,sqlUpdateINFOData)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for(sql in arrayOf(sqlAddColumn
            ,sqlUpdateData,sqlUpdateINFOData)) {
            runCatching { jdbc.execute(sql) }.onFailure { e ->
                runLog("WARNING ${e.message}")
            }
        }
    }
    private fun runLog(msg: Any?) {
        log("run", msg)
    }
}
