/*
 * Adds the step_type enum column to sop_steps by the same check-then-alter path. It looks up the
 * table, skips the work if a step_type column exists in any letter case, and otherwise alters the
 * table and records the column.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** sop_steps表新增字段 */
object V250708a_AddColumn_SopSteps_stepType : IPatchRunner {
  /**
   * There is no not null clause, so the column accepts null; rows present when it is added get
   * 'common'.
   */
  const val sqlAddColumn = "alter table sop_steps add `step_type` enum('common','box','fork','both') DEFAULT 'common'  comment '步骤类型'"
  /**
   * Every entry goes to the root table with id -1 and this object's simple class name as its
   * source.
   */
  private fun info(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
  }
  override fun ddl(): List<String> {
    return listOf(sqlAddColumn)
  }
  override fun run(jdbc: JdbcTemplate, tables: Map<String,TableInfo>) {
    val table = tables["sop_steps"]
    if(table == null){
      runLog("WARNING table `sop_steps` not found")
      return
    }
    if(table.columns.none{ it.columnname.equals("step_type", true) }){
      runCatching {
        jdbc.batchUpdate(sqlAddColumn)
        val col = ColumnInfo().also{
          it.tablename = table.tablename
          it.columnname = "step_type"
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
