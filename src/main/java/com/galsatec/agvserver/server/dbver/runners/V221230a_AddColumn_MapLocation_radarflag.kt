/*
 * Adds a radarflag column, defaulting to 1, to map_location and map_point. It then sets the flag
 * to 0 for locations whose model code is charging-area or shelf-area. ddl lists the three
 * statements in run order, and run issues each alter only when the supplied metadata lacks the
 * column.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V221230a_AddColumn_MapLocation_radarflag : IPatchRunner {
    private val SQL_addcolumn_maplocation_radarflag ="alter table map_location add radarflag tinyint(1) not null default 1 comment '避障开关，1-开，0-关'"
    private val SQL_update_maplocation_radarflag =
        "update map_location set radarflag=0 where model_id in (select model_id from map_location_model where model_code in ('charging-area', 'shelf-area'))"
    private val SQL_addcolumn_mappoint_radarflag =
        "alter table map_point add radarflag tinyint(1) not null default 1 comment '避障开关，1-开，0-关'"
    override fun ddl(): List<String> {
        return listOf(
            SQL_addcolumn_maplocation_radarflag,
            SQL_update_maplocation_radarflag,
            SQL_addcolumn_mappoint_radarflag
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val t=tables["map_location"]
        // Comparing with false means a missing table (null) also skips this step; only a known
        // table without the column runs it.
        if(t?.columns?.any { c-> c.columnname.equals("radarflag",true) } == false) {
            runLog(SQL_addcolumn_maplocation_radarflag)
            // Both statements go in one JDBC batch, with the update after the alter so the column
            // exists; only the alter is logged.
            jdbc.batchUpdate(
                SQL_addcolumn_maplocation_radarflag,
                SQL_update_maplocation_radarflag)
        }

        val tt=tables["map_point"]
        if(tt?.columns?.any { c-> c.columnname.equals("radarflag",true) } == false) {
            runLog(SQL_addcolumn_mappoint_radarflag)
            jdbc.update(SQL_addcolumn_mappoint_radarflag)
        }
    }

    private fun runLog(msg:Any?){
        InfluxLogger.log(InfluxTable.root,-1,javaClass.simpleName,"run",msg)
    }
}
