/*
 * Deletes the rule_editor row for rule43, matching either editid 43 or ruleno 'rule43'; ddl
 * exposes the single DELETE and run executes it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V261103a_DeleteData_ruleEditor_rule43 : IPatchRunner {
    private fun log(method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)

    private val SQL_DEL = """
        DELETE FROM rule_editor
        WHERE editid = 43
           OR ruleno = 'rule43'
    """.trimIndent()

    override fun ddl() = listOf(SQL_DEL)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)

        // Each statement runs inside runCatching, so a failed delete is only logged as a warning
        // and does not stop the patch; matching no rows is not a failure.
        ddl().forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { e -> _log("WARNING ${e.message}") }
        }
    }
}
