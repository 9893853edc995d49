package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Adds error code 90310 (PlanningErrors.AgvOfflineError, sender AGV, raised by
 * AgvOfflineErrorDetectService through the same AgvErrorDetection as 90309), named after its live
 * alert "异常掉线". INSERT IGNORE makes a rerun harmless.
 */
object V240805b_AddData_AgvErrorCode : IPatchRunner {
    /**
     * Both ddl() and run() hand out this statement. A second run leaves an existing 90310 row as
     * it is.
     */
    private val SQL_insert = """
        INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender) VALUES
        	 (90310,90,3,'异常掉线','10','AGV');
    """.trimIndent()

    override fun ddl(): List<String> {
        return listOf(SQL_insert)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The text is one INSERT, and with IGNORE a duplicate key raises no error.
        jdbc.batchUpdate(SQL_insert)
    }

}
