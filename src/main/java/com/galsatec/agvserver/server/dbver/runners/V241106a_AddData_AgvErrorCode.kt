/*
 * Inserts a single agv_error_code row for the RCS sender. The same SQL string is returned by ddl
 * and executed by run, and any database error is caught and sent to Influx as a warning.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V241106a_AddData_AgvErrorCode : IPatchRunner {

    private fun log(method: String, msg: Any? = "called") {
        // Logs under the root Influx table, tagged with this object's simple class name so entries
        // from different patches can be told apart.
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    //--------------------------------------------------------------------------

    override fun ddl(): List<String> {
        // The list holds exactly the statement that run executes, so the two match only if both
        // are edited together.
        return listOf(sqlInsert90311)
    }

    //--------------------------------------------------------------------------

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // runCatching keeps a failed insert from escaping run; the exception message is logged
        // with a WARNING prefix and the patch still returns normally.
        arrayOf(
            sqlInsert90311
        ).forEach { sql ->
            runCatching {
                jdbc.execute(sql)
            }.onFailure { e ->
                this.runLog("WARNING ${e.message}")
            }
        }
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    val sqlInsert90311 : String = """
                INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
                	 (90311,0,0,'RCS磁盘使用率过高','00','RCS',1,'RCS server disk space low')
    """.trimIndent()


    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    private fun runLog(msg: Any?) {
        // Every message from run goes through here, so all of them carry the method label "run".
        log("run", msg)
    }

}
