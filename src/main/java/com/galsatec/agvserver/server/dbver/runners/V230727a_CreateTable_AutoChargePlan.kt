/*
 * Creates the auto_charge_plan table when the supplied table map has no entry for it. A plan row
 * belongs to a scene and has a date range, a start and end time of day stored as separate hour and
 * minute columns, an idle interval in seconds and an optional remark. run logs the CREATE
 * statement and then executes it with one update call, and ddl returns that same statement.
 * Because the statement has no "if not exists", the map check is the only thing that skips
 * creation.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

//自动充电计划
object V230727a_CreateTable_AutoChargePlan : IPatchRunner
{
    private fun info(method:String, msg:Any?="called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }

    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    override fun existscolumn(
        jdbc: JdbcTemplate,
        dbname: String,
        tablename: String,
        columnname: String
    ): Boolean {

        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    // planid auto-increments. The hour and minute columns are tinyint unsigned with default 0, so
    // each holds 0 to 255. idleseconds is smallint unsigned with default 60, so it holds 0 to
    // 65535.
    const val sqlCreateTable = (
        "create table auto_charge_plan(\n"
        + "planid int unsigned not null auto_increment primary key comment '计划ID',\n"
        + "sceneid int unsigned not null comment '场景ID',\n"
        + "fromdate date not null comment '开始日期',\n"
        + "todate date not null comment '结束日期',\n"
        + "fromhour tinyint unsigned not null default 0 comment '开始小时',\n"
        + "frommin tinyint unsigned not null default 0 comment '开始分钟',\n"
        + "tohour tinyint unsigned not null default 0 comment '结束小时',\n"
        + "tomin tinyint unsigned not null default 0 comment '结束分钟',\n"
        + "idleseconds smallint unsigned not null default 60 comment '积极补电最小间隔时间(秒)',\n"
        + "remark varchar(100) null comment '备注'\n"
        + ") comment '自动充电计划'"
    )

    override fun ddl(): List<String> {
        return listOf(sqlCreateTable)
    }

    // The key lookup matches case exactly, while the column checks in other runners ignore case;
    // the map's key spelling decides whether creation is skipped.
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        //创建表 auto_charge_plan

        if (!tables.containsKey("auto_charge_plan")) {
            // The statement is logged before it is executed, so the log shows the statement even
            // if the update then throws.
            runLog(sqlCreateTable)
            jdbc.update(sqlCreateTable)
        }
    }
}
