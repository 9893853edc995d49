/*
 * Creates the pallet_turn_log table when the schema snapshot passed to run() has no entry under
 * that name. ddl() exposes the single CREATE statement. run() logs the statement through
 * InfluxLogger, executes it, and then records a TableInfo with the new column names in the same
 * map that later patch runners read. If the table is already listed, nothing runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250311b_CreateTable_pallet_turn_log  : IPatchRunner{

    /**
     * Because of "if not exists", executing this against an existing table creates nothing and
     * does not fail. itemid numbers rows automatically, and create_time is filled at insert time.
     */
    const val sqlCreateTable =
"""CREATE TABLE if not exists `pallet_turn_log` (
  `itemid` int unsigned NOT NULL AUTO_INCREMENT COMMENT 'ID',
  `box` varchar(50) COLLATE utf8mb4_unicode_ci NOT NULL,
  `src` varchar(50) COLLATE utf8mb4_unicode_ci NOT NULL,
  `dst` varchar(50) COLLATE utf8mb4_unicode_ci NOT NULL,
  `wmsid` int unsigned NOT NULL,
  `sceneid` int unsigned NOT NULL,
  `create_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`itemid`),
  KEY `idx_box_wmsid_sceneid` (`box`,`wmsid`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='接驳点替换任务日志'"""

    /**
     * Writes to InfluxTable.root with robotid -1 and this object's simple class name, so log
     * entries can be told apart by patch. msg defaults to "called".
     */
    private fun info(addinfo: String, msg: Any? = "called") {
        InfluxLogger.log(
            InfluxTable.root, robotid = -1L,
            javaClass.simpleName,
            addinfo, msg
        )
    }

    override fun ddl(): List<String> = listOf(sqlCreateTable)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        kotlin.run {
            val tbl = "pallet_turn_log"
            if (!tables.containsKey(tbl)) {
                // The statement is logged before it executes, so it appears in the log even when
                // jdbc.update throws. A thrown exception leaves the map unchanged and passes out
                // of run.
                runLog(sqlCreateTable)
                jdbc.update(sqlCreateTable)

                // register the new table in the cached schema so later patches can see it
                (tables as MutableMap<String, TableInfo>)[tbl] = TableInfo().apply {
                    this.tablename = tbl
                    // The names must match the columns in sqlCreateTable. Only tablename and
                    // columnname are set: "sceneid" becomes a ColumnInfo with tablename
                    // pallet_turn_log and columnname sceneid.
                    this.columns = "itemid,box,src,dst,wmsid,sceneid,create_time".split(',')
                        .map { column ->
                            ColumnInfo().apply {
                                this.tablename = tbl
                                this.columnname = column.trim()
                            }
                        }.toMutableList()
                }
            }
        }
    }

    private fun runLog(msg: Any?)  = info("run", msg)

}
