/*
 * Replaces the rule_editor entry for rule106, whose JSON config describes a required array of
 * protected areas with height bounds, distance thresholds and a time window. run executes the
 * delete and then the insert, the same two statements ddl reports, catching and logging each
 * failure separately so neither one stops the other or reaches the caller.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260127a_updateData_ruleEditor : IPatchRunner {

  private fun log(method: String, msg: Any? = "called") {
    InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
  }

  /**
   * This delete matches on ruleno, not editid, so every rule106 row is removed whatever its
   * editid, while a row with editid 106 under another ruleno is left alone.
   */
  val sqlDelData = """
    DELETE FROM rule_editor WHERE ruleno = 'rule106';
    """.trimIndent()
  /**
   * The config sets defaults of h0 0.0 and h1 10 as inclusive start and end heights, 0.1 m for X/Y
   * equality, 1.5 m for back-to-back X/Y distance, 0.3 m for height closeness and a 20 s safety
   * window. The JSON sits inside a single-quoted SQL literal, so it must contain no single quote.
   */
  val sqlUpdateData = """
INSERT INTO rule_editor (editid,config,ruleno) VALUES 
 	  (106,'{ 
   "ruleno": "rule106", 
   "name": "Rule106BackToBackForkProtection", 
   "remark": "Rule106规则:背靠背取放保护规则。", 
   "fields": [ 
     { 
       "field": "items", 
       "editor": "array", 
       "required": true, 
       "label": "保护货架区域", 
       "itemFields": [ 
         { 
           "field": "area", 
           "editor": "Area2D", 
           "required": true, 
           "label": "选择区域" 
         }, 
         { 
           "field": "h0", 
           "editor": "number", 
           "required": true, 
           "default": 0.0, 
           "label": "起始高度（含）" 
         }, 
         { 
           "field": "h1", 
           "editor": "number", 
           "required": true, 
           "label": "结束高度（含）", 
           "default": 10 
         }, 
         { 
           "field": "xyMinThreshold", 
           "editor": "number", 
           "required": true, 
           "label": "X/Y 相等判定阈值（米）", 
           "default": 0.1 
         }, 
         { 
           "field": "xyMaxThreshold", 
           "editor": "number", 
           "required": true, 
           "label": "X/Y 背靠背判定阈值（米）", 
           "default": 1.5 
         }, 
         { 
           "field": "hThreshold", 
           "editor": "number", 
           "required": true, 
           "label": "高度相近判定阈值（米）", 
           "default": 0.3 
         }, 
         { 
           "field": "safeSeconds", 
           "editor": "number", 
           "required": true, 
           "label": "安全时间窗口（秒）", 
           "default": 20 
         } 
       ] 
     } 
   ] 
 }','rule106');
    """.trimIndent()
  override fun ddl(): List<String> {
    // 这里不执行SQL、也不执行日志写入动作，通过一个列表记录即可！
    return listOf(sqlDelData, sqlUpdateData)
  }


  override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
    listOf(sqlDelData, sqlUpdateData).forEach { sql ->
      runCatching {
        jdbc.execute(sql)
      }.onFailure {
        runLog("WARNING ${it.message}")
      }
    }
  }
  private fun runLog(msg: Any?) = log("run", msg)
}
