/*
 * Adds the error_name_en column to agv_error_code when it is missing and fills it from error_name.
 * ddl lists the same two statements that run applies. run checks the table metadata passed in,
 * executes the statements, and then records the new column in that metadata. Failures are logged
 * through InfluxLogger, not thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240821a_AddColumn_AgvErrorCode_ErrorNameEn : IPatchRunner {
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    const val sqlAddColumn = "alter table agv_error_code add error_name_en varchar(200) null comment '错误提示英文'"
    const val sqlDefaultValue = "update agv_error_code set error_name_en=error_name where error_name_en is null"

    override fun ddl() = listOf(
        sqlAddColumn,
        sqlDefaultValue,
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Without the table in the map there is nothing to alter, so the warning is logged and run
        // returns.
        val table = tables["agv_error_code"] ?: return runlog("WARNING table `agv_error_code` not found")
        // Column names match case-insensitively, and an entry with a null name never matches, so
        // the column is added only when no listed name equals error_name_en.
        if (table.columns.firstOrNull { it.columnname?.equals("error_name_en", true) == true } == null) runCatching {
            jdbc.batchUpdate(
                sqlAddColumn,
                sqlDefaultValue,
            )
            // Adding the ColumnInfo keeps the cached column list in step with the database; a
            // failed batch skips this step.
            table.columns.add(ColumnInfo().apply {
                tablename = table.tablename
                columnname = "error_name_en"
            })
        }.getOrElse {
            runlog("WARNING ${it.message}")
        }
    }

    private fun IPatchRunner.runlog(msg: Any?) = info("run", msg)
}
