/*
 * Adds the checkflag column to project_boxcheck when the supplied metadata shows it missing, then
 * records it in that table's column list. A missing table or a failing statement only produces a
 * warning log entry.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** project_boxcheck表新增字段 */
object V250701a_AddColumn_ProjectBoxcheck_checkflag : IPatchRunner {
  /**
   * Unlike safeflag, this column is unsigned and defaults to 1, so existing rows get 1 rather than
   * 0.
   */
  const val sqlAddColumn = "alter table project_boxcheck add checkflag tinyint unsigned not null default 1 comment '扫码方式'"
  private fun info(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
  }
  override fun ddl(): List<String> {
    return listOf(sqlAddColumn)
  }
  override fun run(jdbc: JdbcTemplate, tables: Map<String,TableInfo>) {
    val table = tables["project_boxcheck"]
    if(table == null){
      runLog("WARNING table `project_boxcheck` not found")
      return
    }
    if(table.columns.none{ it.columnname.equals("checkflag", true) }){
      runCatching {
        jdbc.batchUpdate(sqlAddColumn)
        val col = ColumnInfo().also{
          it.tablename = table.tablename
          it.columnname = "checkflag"
        }
        // This is reached only if the alter did not throw, so the metadata lists the column only
        // once it exists.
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
