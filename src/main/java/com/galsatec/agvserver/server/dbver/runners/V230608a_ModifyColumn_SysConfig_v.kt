/*
 * Changes sys_config.v to varchar(4000), not null, with default '{}'. Unlike the column-adding
 * runners, run ignores the tables map and checks nothing first. It logs and executes the MODIFY
 * every time it is invoked.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 sys_config 修改字段v的类型为varchar(4000) 默认值为{}
 */
object V230608a_ModifyColumn_SysConfig_v : IPatchRunner {
    /**
     * The statement restates the whole column definition, including its comment, because MODIFY
     * replaces the column definition rather than patching parts of it.
     */
    const val sql_modify_column = "alter table sys_config modify v varchar(4000) not null default '{}' comment '详细配置'"

    override fun dblist(): List<String> = super.dblist()

    override fun tableschema(): String = super.tableschema()

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    override fun ddl(): List<String> {
        return listOf(sql_modify_column)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        runLog(sql_modify_column)
        // update is also used for DDL here, and the count it returns is discarded.
        jdbc.update(sql_modify_column)
    }

    private fun runLog(msg: Any) {
        info("run",msg)
    }

    // 以类名写入 influx 日志
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }
}
