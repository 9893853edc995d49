/*
 * Creates the agv_daily_status table, which holds per-day, per-robot counts of sampled states, and
 * registers its columns in the shared table map. run skips creation when the map already lists the
 * table, so the map must reflect the real schema before this patch runs. After the DDL, a
 * TableInfo is added so later steps see the new table.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V261103b_CreateTable_AgvDailyStatus : IPatchRunner {
    private fun info(method:String, msg:Any?="called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    /**
     * The primary key of create_date plus robot_id allows one row per robot per day; the
     * robot_date index serves lookups that filter by robot first.
     */
    const val sqlCreateTable = """create table if not exists agv_daily_status(
create_date date not null comment '统计日期（应用侧按采样时刻本地日期写入，不用 curdate()）',
robot_id int unsigned not null default 0 comment '机器人ID',
sample_seconds smallint unsigned not null default 60 comment '本行采样周期（秒），时长 = 各列计数 × 该值',
run_count int unsigned not null default 0 comment '使用：在线、未充电、无故障且有运单的采样次数',
idle_count int unsigned not null default 0 comment '停用：在线、无单、无故障、未充电的采样次数',
fault_count int unsigned not null default 0 comment '故障：在线且底盘/抱叉 er 的采样次数',
charge_count int unsigned not null default 0 comment '充电：在线、无故障且充电中的采样次数',
offline_count int unsigned not null default 0 comment '离线：末次状态超过 AGV_OFFLINE_SECONDS 未刷新的采样次数',
sample_count int unsigned not null default 0 comment '采样总次数，恒等于前五列之和',
update_time datetime not null default current_timestamp comment '更新时间（应用侧写入）',
primary key(create_date, robot_id),
key robot_date (robot_id, create_date)
) comment 'AGV工作状态日聚合（采样法）'"""

    override fun ddl(): List<String> = listOf(sqlCreateTable)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = info("run", msg)

        val tbl = "agv_daily_status"
        // The check goes by the map, not the database; 'if not exists' in the DDL also keeps a
        // second run harmless.
        if (tables.containsKey(tbl)) return

        _log(sqlCreateTable)
        jdbc.update(sqlCreateTable)

        // 更新内部表结构。
        (tables as MutableMap<String, TableInfo>)[tbl] = TableInfo().apply {
            tablename = tbl
            // This list must match the DDL's columns; names are split on commas and trimmed.
            columns = "create_date,robot_id,sample_seconds,run_count,idle_count,fault_count,charge_count,offline_count,sample_count,update_time"
                .split(',')
                .map { ColumnInfo().apply { tablename = tbl;columnname = it.trim() } }
                .toMutableList()
        }
    }
}
