/*
 * Creates the scene_sweep_lock table and seeds one sys_config row, at most once per run of the
 * caller's table map. run returns early when the map already lists the table. Otherwise it
 * executes the create statement and records a name-only TableInfo for it in that shared map, so
 * later runners see the table. It then inserts the config row. ddl exposes only the create
 * statement, not the config insert.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260924b_CreateTable_SceneSweepLock: IPatchRunner {
    /**
     * The primary key on scene_id allows at most one lock row per scene; ready_time and remark may
     * stay null.
     */
    const val sqlCreateTable = """create table if not exists scene_sweep_lock(
scene_id bigint not null comment '场景ID（map_scene.scene_id），一场景最多一行',
status varchar(16) not null comment 'entering=收车中 / ready=已全部到位',
snapshot_parkflag tinyint(1) not null comment '进入前 map_scene.parkflag',
snapshot_charflag tinyint(1) not null comment '进入前 map_scene.charflag',
enter_time datetime not null comment '本轮进入/接管时间，锁龄判定基准',
ready_time datetime null comment '首次全部到位时间',
remark varchar(255) null comment '审计备注，接管轮次追加 takeover 标记',
primary key(scene_id)
) comment '扫地机出入场协同锁'"""

    /**
     * With insert ignore, MySQL skips the row instead of failing when it hits a duplicate-key
     * conflict, so an existing value is kept.
     */
    const val sqlCreateConfig = """insert ignore into sys_config(k, v) values('sweep_lock_takeover_hours', '8')"""

    private fun info(method: String, msg: Any? = "called"){
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    override fun ddl():List<String> {
        return listOf(sqlCreateTable)
    }

    override fun run(jdbc: JdbcTemplate, tables:Map<String, TableInfo>)
    {
        val tbl = "scene_sweep_lock"
        // This return also skips the config insert below, so the config row is seeded only on the
        // run that creates the table.
        if(tables.containsKey(tbl)) return
        runLog(sqlCreateTable)
        jdbc.update(sqlCreateTable)

        val tab = TableInfo()
        tab.tablename = tbl
        val constcol = "scene_id,status,snapshot_parkflag,snapshot_charflag,enter_time,ready_time,remark"
        // Each name is trimmed and wrapped in a ColumnInfo that carries only table and column
        // names, not types.
        val cols = constcol.split(',').map {
            col ->  val c = ColumnInfo()
                    c.tablename = tbl
                    c.columnname = col.trim()
                    c
        }
        tab.columns = cols.toMutableList()
        (tables as MutableMap<String, TableInfo>)[tbl] = tab

        runLog(sqlCreateConfig)
        jdbc.update(sqlCreateConfig)
    }

    private fun runLog(msg: Any?) = info("run", msg)
}
