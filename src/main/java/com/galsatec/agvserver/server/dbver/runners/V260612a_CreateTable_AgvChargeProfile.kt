/*
 * Moves the schema to the charge-profile layout in two independent steps: run creates the
 * agv_charge_profile table, then adds the nullable active_charge_profile_id column to map_scene.
 * Each step first checks the tables snapshot passed in and runs only when its target is missing,
 * so a run that stopped halfway can be repeated. ddl returns the same two statements in execution
 * order.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260612a_CreateTable_AgvChargeProfile : IPatchRunner {

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(sqlCreateTable,sqlAddColumn)

    /**
     * Each scene may hold only one profile per name through the unique key; the battery thresholds
     * default to 10, 30 and 80 percent.
     */
    const val sqlCreateTable = "create table agv_charge_profile(\n" +
            "profile_id int unsigned not null auto_increment primary key comment '模式ID',\n" +
            "scene_id int unsigned not null comment '场景ID',\n" +
            "profile_name varchar(50) not null comment '模式名称',\n" +
            "min_battery tinyint unsigned not null default 10 comment '最低电量%',\n" +
            "charging_threshold tinyint unsigned not null default 30 comment '补给阀值%',\n" +
            "charging_end_threshold tinyint unsigned not null default 80 comment '完成阀值%',\n" +
            "is_default tinyint(1) not null default 0 comment '是否默认模式',\n" +
            "sort_order tinyint not null default 0 comment '排序',\n" +
            "remark varchar(100) null comment '备注',\n" +
            "unique key uk_scene_name (scene_id, profile_name)\n" +
            ") comment 'AGV充电模式'"

    const val sqlAddColumn = "alter table map_scene add column active_charge_profile_id int unsigned null comment '当前充电模式ID'"

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // 1. 创建 agv_charge_profile 表
        if (!tables.containsKey("agv_charge_profile")) {
            runLog(sqlCreateTable)
            jdbc.update(sqlCreateTable)
        }
        // 2. map_scene 添加 active_charge_profile_id 列
        val scene = tables["map_scene"]
        // A missing map_scene ends the run after step 1, so a charge table created above is kept
        // without the link column.
        if (scene == null) {
            runLog("return table map_scene not found")
            return
        }
        // Column names are compared ignoring case, so an upper-case ACTIVE_CHARGE_PROFILE_ID also
        // counts as present.
        val hasCol = scene.columns.any { it.columnname.equals("active_charge_profile_id", ignoreCase = true) }
        if (hasCol) return
        runLog(sqlAddColumn)
        jdbc.update(sqlAddColumn)
    }

    private fun runLog(msg: Any?) {
        this.info("run", msg)
    }
}
