/*
 * Creates cell_io_state, which keeps one row per cell (cellid is the primary key) with the scene
 * and the time and robot id of the last pick and last ship. run creates the table only when the
 * supplied map has no exact "cell_io_state" key. The statement itself also says "if not exists",
 * so running it against an existing table does not fail. ddl returns the statement, and run logs
 * it to InfluxLogger before executing it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

//库位取放货状态(位置/设备/时间)
object V230815a_CreateTable_CellIOState : IPatchRunner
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

    // picktime and shiptime may be null, while pickerid and shipperid default to 0. A newly
    // inserted row can therefore carry 0 for both robot ids with null times.
    const val sqlCreateTable = (
        "create table if not exists cell_io_state(\n"
        + "cellid int unsigned not null primary key comment '库位ID',\n"
        + "sceneid int unsigned not null comment '场景ID',\n"
        + "picktime datetime null comment '末次取货时间',\n"
        + "pickerid int unsigned not null default 0 comment '取货机器人ID',\n"
        + "shiptime datetime null comment '末次放货时间',\n"
        + "shipperid int unsigned not null default 0 comment '放货机器人ID'\n"
        + ") comment '库位取放货状态';"
    )

    override fun ddl(): List<String> {
        return listOf(sqlCreateTable)
    }

    // This check skips the update when the table is already known. When the map is out of date,
    // "if not exists" makes the update a no-op.
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        //创建表 cell_io_state

        if (!tables.containsKey("cell_io_state")) {
            runLog(sqlCreateTable)
            // A single update is used because there is only one statement, which ends with a
            // semicolon.
            jdbc.update(sqlCreateTable)
        }
    }
}
