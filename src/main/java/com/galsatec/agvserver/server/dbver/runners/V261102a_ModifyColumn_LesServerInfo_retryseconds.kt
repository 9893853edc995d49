/*
 * Changes the type of les_server_info.retryseconds to INT by running the one ALTER statement that
 * ddl() also lists.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * les_server_info.retryseconds 列类型改为 INT
 */
object V261102a_ModifyColumn_LesServerInfo_retryseconds : IPatchRunner {

    private const val sql_modify_column = "ALTER TABLE les_server_info MODIFY COLUMN retryseconds INT"

    override fun ddl() = listOf(sql_modify_column)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The statement is logged before it runs, and any SQL error from update is not caught, so
        // it propagates out of run.
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, "run", sql_modify_column)
        jdbc.update(sql_modify_column)
    }
}
