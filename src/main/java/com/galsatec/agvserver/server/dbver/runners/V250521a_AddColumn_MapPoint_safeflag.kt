/*
 * Adds the safeflag column to map_point once. run looks up the table in the supplied metadata map
 * and skips the work when a column of that name already exists. Otherwise it executes the alter
 * statement and appends the new column to that table's column list, so later checks on the same
 * map see it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** map_point表新增字段 */
object V250521a_AddColumn_MapPoint_safeflag : IPatchRunner {
  const val sqlAddColumn = "alter table map_point add safeflag tinyint(1) not null default 0 comment '火警逃生标识'"
  private fun info(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
  }
  override fun ddl(): List<String> {
    return listOf(sqlAddColumn)
  }
  override fun run(jdbc: JdbcTemplate, tables: Map<String,TableInfo>) {
    val table = tables["map_point"]
    if(table == null){
      runLog("WARNING table `map_point` not found")
      return
    }
    // The name match ignores case, so an existing SAFEFLAG column also counts as present.
    if(table.columns.none{ it.columnname.equals("safeflag", true) }){
      runCatching {
        jdbc.batchUpdate(sqlAddColumn)
        val col = ColumnInfo().also{
          it.tablename = table.tablename
          it.columnname = "safeflag"
        }
        table.columns.add(col)
      }.onFailure{
        runLog("WARNING ${it.message}")
      }
    }
  }

  private fun runLog(msg: Any?){
    info("run", msg)
  }
}
