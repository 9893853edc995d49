/*
 * Creates the rgs_token_log table, where the unique key on host and port allows one row per pair.
 * It also records the table's columns in the caller's table map. run does nothing when that map
 * already holds the table. Otherwise it logs the statement, executes it and adds a TableInfo, so
 * later patches given the same map see the table without reading the schema again. ddl returns the
 * same statement that run executes.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 新建表 rgs_token_log：
 * RGS令牌的持久化。每个RGS服务（对应一个 ServerInfo 主机:端口）保存一行，
 * 记录该服务的令牌与租户ID、以及刷新时间。
 * 唯一键 (host, port)：保证同一RGS只有一条记录。
 */
object V260909a_CreateTable_RGSTokenLog : IPatchRunner {

    /**
     * Sends msg to InfluxLogger under the root table with id -1, tagged with this object's simple
     * class name and the given method name.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    val sqlCreateTable="""
        create table if not exists rgs_token_log(
        id bigint unsigned not null auto_increment comment '主键',
        host varchar(128) not null comment 'RGS服务地址（ServerInfo.httphost）',
        port int not null default 0 comment 'RGS服务端口（ServerInfo.httpport）',
        token varchar(2048) null comment 'RGS访问令牌，可空',
        tenantid int not null default 0 comment 'RGS租户ID',
        update_time datetime not null default current_timestamp comment '末次刷新时间',
        primary key(id),
        unique key uk_rgs_token_log_host_port(host, port)
        ) comment 'RGS令牌持久化'
    """.trimIndent()

    override fun ddl(): List<String> = listOf(sqlCreateTable)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tbl = "rgs_token_log"
        // The lookup uses the exact lowercase name, and "if not exists" in the SQL still covers a
        // table the map does not list.
        if (tables.containsKey(tbl)) return  // 已存在，跳过
        runLog(sqlCreateTable)
        jdbc.update(sqlCreateTable)
        val info = TableInfo()
        info.tablename = tbl
        // These names follow the column order of the DDL; trim drops stray spaces if the list is
        // edited.
        info.columns = "id,host,port,token,tenantid,update_time".split(',').map { col ->
            ColumnInfo().apply { tablename = tbl; columnname = col.trim() }
        }.toMutableList()
        (tables as MutableMap<String, TableInfo>)[tbl] = info
    }

    private fun runLog(msg: Any?) = info("run", msg)
}
