/*
 * Adds the original_robot_ids and friend_robot_ids columns to project_area, each only when the
 * column metadata passed to run does not already list it, so a re-run adds nothing twice. ddl just
 * returns the two ALTER statements, while run checks, logs and executes them. Unlike the
 * rule_editor patches, SQL failures here are not caught.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 为源表新增2个字段：
 * 1、original_robot_ids、当前小车IDs：varchar(100)
 * 2、friend_robot_ids、备选小车IDs：varchar(100)
 * 注：本版本升级包防止重复提交的方法：
 * 检查字段是否存在：如果不存在，则添加。
 */
object V260126a_AddColumn_projectArea : IPatchRunner {

  private fun info(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
  }
  /**
   * NOT NULL with DEFAULT '1' gives every existing row the value '1' in the new column.
   */
  const val sqlAddColumnOriginal =
    "alter table project_area add original_robot_ids varchar(100) DEFAULT '1' NOT NULL COMMENT '当前小车IDs';"

  const val sqlAddColumnFriend =
    "alter table project_area add friend_robot_ids varchar(100) DEFAULT '1' NOT NULL COMMENT '备选小车IDs';"

  override fun ddl(): List<String> {
    // 这里不执行SQL、也不执行日志写入动作，通过一个列表记录即可！
    return listOf(sqlAddColumnOriginal, sqlAddColumnFriend)
  }

  override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
    // Without project_area in the map, only a warning is logged and no column is added.
    val table: TableInfo = tables["project_area"] ?: run {
      runLog("WARNING table `project_area` not found")
      return
    }

    // 添加一列 original_robot_ids
    if (table.columns.none { it.columnname.equals("original_robot_ids", ignoreCase = true) }) {
      runLog(sqlAddColumnOriginal)
      // If this update throws, the friend_robot_ids step is never reached.
      jdbc.update(sqlAddColumnOriginal)
    }

    // 添加一列 friend_robot_ids
    if (table.columns.none { it.columnname.equals("friend_robot_ids", ignoreCase = true) }) {
      runLog(sqlAddColumnFriend)
      jdbc.update(sqlAddColumnFriend)
    }
  }

  private fun runLog(msg: Any?) = info("run", msg)
}
