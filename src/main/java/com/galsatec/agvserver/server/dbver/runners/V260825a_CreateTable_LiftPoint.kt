/*
 * Creates the lift_point table, which holds lift, wait and exit point IDs, the door side and a map
 * ID for each lift and scene. The table is created only when the tables map passed to run has no
 * lift_point entry. ddl returns the create statement, and run logs that same text and then
 * executes it through JdbcTemplate.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260825a_CreateTable_LiftPoint : IPatchRunner {

    /**
     * Logs to the root Influx table under this object's simple class name and the given method
     * name.
     */
    private fun info(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)

    const val sqlCreateTable = """create table lift_point(
lift_no int not null default 0 comment '电梯编号',
scene_id int not null default 0 comment '场景ID',
floor_no int not null default 0 comment '楼层号',
lift_point_id int not null default 0 comment '乘梯点ID',
wait_point_id int not null default 0 comment '候梯点ID',
exit_point_id int not null default 0 comment '离梯点ID',
door varchar(10) not null default 'FRONT' comment 'FRONT-前门，BACK-后门',
map_id varchar(50) not null default 'UNKNOWN' comment '地图ID',
primary key (lift_no, scene_id)
) comment '电梯点位配置'"""

    /**
     * The statement is built from concatenated lines joined by newlines. Every column is NOT NULL
     * with a default, so an insert may leave out any column; for example, door then becomes FRONT
     * and map_id becomes UNKNOWN.
     */
    override fun ddl(): List<String> = listOf(
        "create table lift_point(\n" +
                "lift_no int not null default 0 comment '电梯编号',\n" +
                "scene_id int not null default 0 comment '场景ID',\n" +
                "floor_no int not null default 0 comment '楼层号',\n" +
                "lift_point_id int not null default 0 comment '乘梯点ID',\n" +
                "wait_point_id int not null default 0 comment '候梯点ID',\n" +
                "exit_point_id int not null default 0 comment '离梯点ID',\n" +
                "door varchar(10) not null default 'FRONT' comment 'FRONT-前门，BACK-后门',\n" +
                "map_id varchar(50) not null default 'UNKNOWN' comment '地图ID',\n" +
                "primary key (lift_no, scene_id)\n" +
                ") comment '电梯点位配置'"
    )

    /**
     * Running this again does nothing once the table exists, since the only action sits behind the
     * containsKey check.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = info("run", msg)
        // The lookup is an exact key match on the lowercase name lift_point.
        if (!tables.containsKey("lift_point")) {
            runLog("create table lift_point(\n" +
                "lift_no int not null default 0 comment '电梯编号',\n" +
                "scene_id int not null default 0 comment '场景ID',\n" +
                "floor_no int not null default 0 comment '楼层号',\n" +
                "lift_point_id int not null default 0 comment '乘梯点ID',\n" +
                "wait_point_id int not null default 0 comment '候梯点ID',\n" +
                "exit_point_id int not null default 0 comment '离梯点ID',\n" +
                "door varchar(10) not null default 'FRONT' comment 'FRONT-前门，BACK-后门',\n" +
                "map_id varchar(50) not null default 'UNKNOWN' comment '地图ID',\n" +
                "primary key (lift_no, scene_id)\n" +
                ") comment '电梯点位配置'")
            // The primary key is (lift_no, scene_id) and leaves out floor_no, so lift 1 in scene 2
            // can hold only one row: a row for floor 3 added after one for floor 1 is rejected as
            // a duplicate key. Errors from update are not caught here and propagate to the caller.
            jdbc.update("create table lift_point(\n" +
                "lift_no int not null default 0 comment '电梯编号',\n" +
                "scene_id int not null default 0 comment '场景ID',\n" +
                "floor_no int not null default 0 comment '楼层号',\n" +
                "lift_point_id int not null default 0 comment '乘梯点ID',\n" +
                "wait_point_id int not null default 0 comment '候梯点ID',\n" +
                "exit_point_id int not null default 0 comment '离梯点ID',\n" +
                "door varchar(10) not null default 'FRONT' comment 'FRONT-前门，BACK-后门',\n" +
                "map_id varchar(50) not null default 'UNKNOWN' comment '地图ID',\n" +
                "primary key (lift_no, scene_id)\n" +
                ") comment '电梯点位配置'")
        }
    }
}
