/*
 * Adds two columns to map_location, checkpoint_flag and checkpoint_angles, each only when the
 * supplied table metadata lacks it. Each column is checked and altered on its own, so one that
 * already exists or fails does not stop the other. Each success is appended to the table's column
 * list.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** map_location表新增字段 */
object V250627a_AddColumn_MapLocation_checkpoint_flag : IPatchRunner {
  const val sqlAddColumn1 = "alter table map_location add checkpoint_flag tinyint(1) not null default 0 comment '停车检查'"
  const val sqlAddColumn2 = "alter table map_location add checkpoint_angles varchar(20) null comment '停车检查朝向'"
  private fun info(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
  }
  override fun ddl(): List<String> {
    return listOf(sqlAddColumn1, sqlAddColumn2)
  }
  override fun run(jdbc: JdbcTemplate, tables: Map<String,TableInfo>) {
    val table = tables["map_location"]
    if(table == null){
      runLog("WARNING table `map_location` not found")
      return
    }
    // Pairs each column name with its statement; the list order decides which alter runs first.
    listOf(
        "checkpoint_flag" to sqlAddColumn1,
        "checkpoint_angles" to sqlAddColumn2,
    ).forEach { col->
      if(table.columns.none{ it.columnname.equals(col.first,true) })
        runCatching {
          jdbc.update(col.second)
          val colInfo = ColumnInfo().also {
            it.tablename = table.tablename
            it.columnname = col.first
          }
          table.columns.add(colInfo)
        }.onFailure{
          // A failed alter is logged as a warning and swallowed. The column stays unrecorded and
          // the loop goes on to the next pair.
          runLog("WARNING ${it.message}")
        }
    }
  }
  private fun runLog(msg: Any?){
    info("run", msg)
  }
}
