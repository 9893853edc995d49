/*
 * Defines the v_ioswap_boxlist view over ioswap_box, resolving each source and destination shelf
 * id to map_location coordinates. It renames ioswap_box's columns to the same names
 * v_batch_boxlist uses, such as srcshelfid to src_loc_id. The constant taskflag 'ioswap' tells the
 * two views' rows apart. Each run replaces the view without consulting or updating the tables map.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 仓口对倒箱
 */
object V250224b_ReplaceView_v_ioswap_boxlist: IPatchRunner {
    /**
     * Logs to InfluxTable.root under this object's simple class name.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }
    /**
     * Inner joins drop any box whose srcshelfid or dstshelfid is missing from
     * map_location.location_id.
     */
    val sqlReplaceView = """
        CREATE or replace VIEW `v_ioswap_boxlist` AS
        select
        	'ioswap' AS `taskflag`,
        	`a`.`taskid` AS `task_id`,
        	`a`.`itemid` AS `item_id`,
        	`a`.`srcshelfid` AS `src_loc_id`,
        	`a`.`srcheight` AS `src_height`,
        	`a`.`dstshelfid` AS `dst_loc_id`,
        	`a`.`dstheight` AS `dst_height`,
        	`a`.`boxcode` AS `box_code`,
        	`s1`.`pos_x` AS `srcx`,
        	`s1`.`pos_y` AS `srcy`,
        	`d1`.`pos_x` AS `dstx`,
        	`d1`.`pos_y` AS `dsty`
        from
        	((`ioswap_box` `a`
            join `map_location` `s1` on ((`a`.`srcshelfid` = `s1`.`location_id`)))
            join `map_location` `d1` on ((`a`.`dstshelfid` = `d1`.`location_id`)))
    """.trimIndent()

    override fun ddl(): List<String> {
        return listOf(sqlReplaceView)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The full view SQL is logged before execution.
        runLog(sqlReplaceView)
        jdbc.update(sqlReplaceView)
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }
}
