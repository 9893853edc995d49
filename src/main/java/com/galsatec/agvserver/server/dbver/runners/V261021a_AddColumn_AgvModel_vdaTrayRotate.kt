/*
 * Adds the vda_tray_rotate flag column to agv_model as char(1) not null with default 'y', so
 * existing rows read 'y'. run() looks up the table's metadata and stops with a warning if
 * agv_model is absent. Otherwise it passes the table, the column name and the statement to
 * DbverPatchService.addColumnIfMissing, and any exception is logged rather than thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V261021a_AddColumn_AgvModel_vdaTrayRotate : IPatchRunner {
  const val sqlAddColumn1 =
      "alter table agv_model add vda_tray_rotate char(1) not null default 'y' comment '是否支持vda模式下单独托盘旋转 y/Y-是 n/N-否'"

  private fun info(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)
  }

  override fun ddl(): List<String> = listOf(sqlAddColumn1)

  override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
    val t = tables["agv_model"]
    if (t == null) {
      runLog("WARNING table `agv_model` not found")
      return
    }

    runCatching {
          DbverPatchService.addColumnIfMissing(
              jdbc = jdbc,
              table = t,
              columnName = "vda_tray_rotate",
              sql = sqlAddColumn1,
          )
        }
        .onFailure { runLog("WARNING ${it.message}") }
  }

  /**
   * Sends every warning from run() through info, under the method name run.
   */
  private fun runLog(msg: Any?) {
    info("run", msg)
  }
}
