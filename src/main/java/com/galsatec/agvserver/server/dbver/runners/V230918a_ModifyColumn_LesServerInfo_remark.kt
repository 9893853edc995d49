/*
 * Changes the type of les_server_info.remark to varchar(16000) with a '{}' default. Unlike the
 * add-column patches, run does not consult the tables map. It logs the statement and then executes
 * it directly.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V230918a_ModifyColumn_LesServerInfo_remark : IPatchRunner {
    /*
    * SQL: 修改 les_server_info.remark 字段类型
     */
    private const val sql_modify_column : String = "alter table les_server_info modify remark varchar(16000) not null default '{}' comment '详细配置(JSON)'"

    override fun ddl(): List<String> {
        return listOf(sql_modify_column)
    }

    override fun run(
        jdbc: JdbcTemplate,
        tables: Map<String, TableInfo>
    ) {
        runLog(sql_modify_column)
        // This runs on every call, with no existence check. If the table is absent, JdbcTemplate
        // throws a DataAccessException instead of returning quietly.
        jdbc.update(sql_modify_column)
    }

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }
}
