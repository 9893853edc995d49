/*
 * Sets the admintoken value in sys_config to '1'; if the key is missing, zero rows are updated and
 * nothing is reported.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V261022b_UpdateData_SysConfig_admintoken : IPatchRunner {
  private val SQL_UPDATE =
      "UPDATE sys_config SET v = '1' WHERE k = 'admintoken';"

  override fun ddl(): List<String> = listOf(SQL_UPDATE)

  override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
    // Unlike the rule_editor runners above, no runCatching wraps this call, so a database error
    // reaches the caller.
    jdbc.update(SQL_UPDATE)
  }
}
