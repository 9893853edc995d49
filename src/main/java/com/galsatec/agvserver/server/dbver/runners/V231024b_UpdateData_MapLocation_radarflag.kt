/*
 * For every map location whose model code is 'charging-area', radarflag is reset from 1 to 0. The
 * update is unconditional and is not logged.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V231024b_UpdateData_MapLocation_radarflag:IPatchRunner {
    /**
     * The radarflag = 1 filter means a rerun matches no rows. trimIndent() and trim() strip the
     * shared indentation and the surrounding blank lines.
     */
    private val SQL_updaterows="""
    update map_location  set radarflag=0 
    where 
    	model_id in (select model_id from map_location_model where model_code='charging-area')
    	and radarflag =1
    """.trimIndent().trim()
    override fun ddl(): List<String> {
        return listOf(SQL_updaterows)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        jdbc.update(SQL_updaterows)
    }
}
