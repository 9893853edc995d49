/*
 * Adds a nullable varchar(100) column alias_name to map_location unless the supplied metadata
 * already lists it. run looks the table up in the metadata map and checks its column list before
 * executing the ALTER. It then records the new column in that same list, so later checks against
 * the shared metadata see it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 在 map_location 上增加别名字段 `alias_name`。
 */
object V260609a_AddColumn_MapLocation_AliasName : IPatchRunner {

    private fun info(method:String, msg:Any? ="called") {
        InfluxLogger.log(InfluxTable.root,-1L,this::class.java.simpleName,method,msg)
    }

    private fun runLog(msg:Any?) {
        info("run", msg)
    }

    // 变更前：alias_name字段不存在   变更后：包含别名字段
    //@formatter:off
    const val sqlAddAliasName=                  "alter table map_location add alias_name varchar(100) null comment '别名'"
    //@formatter:on

    override fun ddl(): List<String> {
        return listOf(
            sqlAddAliasName,
        )
    }

    private fun addColumnIfMissing(
        jdbc:JdbcTemplate,
        table:TableInfo,
        columnName:String,
        sql:String
    ) {
        // Names are compared ignoring case, so an existing ALIAS_NAME entry also skips the ALTER.
        val has=table.columns.any { it.columnname.equals(columnName,ignoreCase=true) }
        if(!has) {
            jdbc.batchUpdate(sql)
            // The column is recorded only after batchUpdate returns, so a failed ALTER leaves the
            // metadata unchanged. Only tablename and columnname are filled in.
            table.columns.add(
                ColumnInfo().apply {
                    this.tablename=table.tablename
                    this.columnname=columnName
                }
            )
        }
    }

    override fun run(jdbc:JdbcTemplate, tables:Map<String,TableInfo>) {
        val mapLocation=tables["map_location"]
        // A missing table is logged and skipped, not treated as an error.
        if(mapLocation==null) {
            runLog("WARNING table `map_location` not found")
            return
        }

        kotlin.runCatching {
            addColumnIfMissing(jdbc,mapLocation,"alias_name",sqlAddAliasName)

        }.onFailure {
            e->runLog("WARNING ${e.message}")
        }
    }
}
