/*
 * Adds a rotateflag column, default 0, to map_location when that table exists without it. run
 * checks the supplied column metadata, logs the statement to Influx and executes it in a JDBC
 * batch; ddl returns the statement unconditionally.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V240201a_AddColumn_MapLocation_rotateflag : IPatchRunner {
    private val SQL_addcolumn1 = "alter table map_location add rotateflag tinyint(1) not null default 0 comment '是否允许旋转'"

    override fun ddl(): List<String> {
        return listOf(SQL_addcolumn1)
    }

    override fun run(
        jdbc: JdbcTemplate,
        tables: Map<String, TableInfo>,
    ) {
        val ddllist = mutableListOf<String>()
        tables["map_location"]?.let {
            // Names are compared ignoring case; if the column exists nothing is queued and the
            // batch below is skipped.
            if (!it.columns.any { col -> "rotateflag".equals(col.columnname, true) }) {
                runLog(SQL_addcolumn1)
                ddllist.add(SQL_addcolumn1)
            }
        }
        if (ddllist.isNotEmpty()) {
            jdbc.batchUpdate(*ddllist.toTypedArray())
        }
    }

    /**
     * Tags entries with this object's class name; a null method becomes an empty tag.
     */
    private fun info(method: String?, msg: Any? = "called") {
        InfluxLogger.log(
            table = InfluxTable.root,
            robotid = -1,
            classtag = javaClass.simpleName,
            methodtag = method.orEmpty(),
            msg = msg
        )
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }
}
