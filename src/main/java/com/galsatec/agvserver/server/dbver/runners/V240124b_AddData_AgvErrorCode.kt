package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Keeps version 240124b in the patch list. Nothing in the code implies a row for it (every error
 * code the code raises is inserted by another runner), so it inserts nothing.
 */
object V240124b_AddData_AgvErrorCode : IPatchRunner {

    /**
     * Empty DDL and an empty run: applying this version changes no table and can be repeated.
     */
    override fun ddl(): List<String> {
        return listOf()
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
    }

}
