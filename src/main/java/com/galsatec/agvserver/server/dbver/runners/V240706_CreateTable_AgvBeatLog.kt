/*
 * Creates the agv_beat_log table for AGV heartbeats when the shared table map lacks it, and
 * registers its three columns in that map. ddl() returns the statement text, and run() logs it,
 * executes it through JdbcTemplate and then updates the map. Whether it runs depends only on the
 * map, not on the database.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 建立agv心跳日志表
 * create-table
 * 【domain】agv_beat_log
 */
object V240706_CreateTable_AgvBeatLog : IPatchRunner {
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        val sql = sqlCreateTable

        return listOf(
            sql
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val sql = sqlCreateTable
        val tbl = "agv_beat_log"

        // If the key is already present, run() neither logs nor executes anything.
        if (!tables.containsKey(tbl)) {
            logRun(sql)
            jdbc.update(sql)
            val info = TableInfo()
            info.tablename = tbl

            // The names logid, robotid and beattime must match the create statement exactly.
            val colSchemaStr = "logid,robotid,beattime"
            info.columns = colSchemaStr.split(',').map {
                ColumnInfo().apply {
                    tablename = tbl
                    columnname = it.trim()
                }
            }.toMutableList()

            (tables as MutableMap<String, TableInfo>)[tbl] = info
        }
    }

    private fun logRun(msg: Any) {
        info("run", msg)
    }

    /**
     * The unique key allows one row per robot per beattime, so inserting the same robotid and
     * beattime twice fails. The separate beattime index serves lookups by time alone. beattime
     * defaults to now() when an insert omits it.
     */
    const val sqlCreateTable =
        "create table agv_beat_log(\n" +
                "logid bigint unsigned not null auto_increment primary key comment '日志ID',\n" +
                "robotid int unsigned not null default 0 comment 'AGV ID',\n" +
                "beattime datetime not null default now() comment '心跳时间，精确到分钟',\n" +
                "index(beattime),\n" +
                "unique key(robotid, beattime)\n" +
                ") comment 'AGV心跳日志'"
}
