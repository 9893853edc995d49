/*
 * Sets sample_code and remark on the agv_manual_code rows whose cmd_code is 'soft-stop'. run()
 * executes this single UPDATE through JdbcTemplate and logs a failure instead of rethrowing it;
 * ddl() returns the same statement.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260402a_UpdateData_AgvManualCode : IPatchRunner {

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    /**
     * Rerunning writes the same values again. If no row has cmd_code 'soft-stop', the update
     * changes nothing and raises no error.
     */
    const val sqlUpdateData = """update agv_manual_code set sample_code='soft-stop',remark='soft-stop (无附加参数)' where cmd_code='soft-stop'"""

    override fun ddl(): List<String> {
        return listOf(sqlUpdateData)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) {
            log("run", msg)
        }

        val ss = arrayOf(sqlUpdateData)
        for (sql in ss) {
            // a failing statement is only logged; the remaining ones still run
            runCatching {
                jdbc.execute(sql)
            }.onFailure {
                _log("WARNING ${it.message}")
            }
        }
    }
}
