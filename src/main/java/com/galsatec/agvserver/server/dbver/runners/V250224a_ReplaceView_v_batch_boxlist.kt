/*
 * Defines the v_batch_boxlist view, which turns each task_batch_picking row into a box move with
 * source and destination coordinates. The view looks up map_location twice, once for the source
 * location and once for the destination. run() has no existence check, because CREATE OR REPLACE
 * redefines the view on every call, and it does not touch the tables map.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 批量取放BOX
 */
object V250224a_ReplaceView_v_batch_boxlist: IPatchRunner {
    /**
     * Logs to InfluxTable.root under this object's simple class name.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }
    /**
     * Rows whose source or destination location has no map_location match are dropped by the inner
     * joins. step_id is exposed as item_id, and the constant taskflag marks these rows as
     * batch-picking.
     */
    val sqlReplaceView = """
        CREATE or replace VIEW `v_batch_boxlist` AS
        select
        	'batch-picking' AS `taskflag`,
        	`a`.`task_id` AS `task_id`,
        	`a`.`step_id` AS `item_id`,
        	`a`.`src_loc_id` AS `src_loc_id`,
        	`a`.`src_height` AS `src_height`,
        	`a`.`dst_loc_id` AS `dst_loc_id`,
        	`a`.`dst_height` AS `dst_height`,
        	`a`.`box_code` AS `box_code`,
        	`b1`.`pos_x` AS `srcx`,
        	`b1`.`pos_y` AS `srcy`,
        	`b2`.`pos_x` AS `dstx`,
        	`b2`.`pos_y` AS `dsty`
        from
        	((`task_batch_picking` `a`
            join `map_location` `b1` on ((`a`.`src_loc_id` = `b1`.`location_id`)))
            join `map_location` `b2` on ((`a`.`dst_loc_id` = `b2`.`location_id`)))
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
