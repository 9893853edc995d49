/*
 * Adds a depth column to map_shelf when it is missing and rebuilds the v_shelf_cell view so it
 * exposes that depth for each stack. run checks the map_shelf column list and queues the alter
 * only if the column is needed. It then always appends the view statement and executes the list as
 * one batch. The view reads f.depth, so the alter must come before the view in the batch, and that
 * is the order in which they are added.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V230525a_AddColumn_MapShelf_depth : IPatchRunner
{
    private fun info(method: String, msg: Any = "called")
    {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    override fun ddl(): List<String>
    {
        return listOf(SQL_add_depth, SQL_replace_view)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>)
    {
        // Without map_shelf the run returns early, so neither the column nor the view is touched.
        val table = tables["map_shelf"]
        if(table == null)
        {
            runLog("return table map_shelf not found")
            return
        }

        val ddllist = mutableListOf<String>()

        if(table.columns.none { it.columnname.equals("depth", true) })
        {
            runLog(SQL_add_depth)
            ddllist += SQL_add_depth
        }

        // the view is always recreated so it picks up the depth column
        ddllist.add(SQL_replace_view)

        // The list is never empty here because the view statement is always present, so no
        // emptiness check is needed.
        jdbc.batchUpdate(*ddllist.toTypedArray())
    }

    private fun runLog(msg: Any) = info("run", msg)
    private const val SQL_add_depth = "alter table map_shelf add depth tinyint unsigned not null default 1 comment '双深位之库位深度 1-外格 2-内格'"
    // Each stack row is inner-joined to its shelf and location by location_id, so stacks with no
    // matching row are left out. cell_name joins the location name and stack number with a dash,
    // for example location A1 and stack 3 give A1-3.
    private const val SQL_replace_view =
            """CREATE OR REPLACE VIEW `v_shelf_cell` AS
select
    `s`.`stack_id` AS `cell_id`,
    `s`.`location_id` AS `location_id`,
    `l`.`scene_id` AS `scene_id`,
    `s`.`stack_no` AS `cell_no`,
    `s`.`height` AS `height`,
    concat_ws('-', `l`.`location_name`, `s`.`stack_no`) AS `cell_name`,
    `s`.`aliasno` AS `aliasname`,
    `f`.`depth` AS `depth`
from
`map_shelf_stack` `s`
join `map_shelf` `f` on `s`.`location_id` = `f`.`location_id`
join `map_location` `l` on `s`.`location_id` = `l`.`location_id`"""
}
