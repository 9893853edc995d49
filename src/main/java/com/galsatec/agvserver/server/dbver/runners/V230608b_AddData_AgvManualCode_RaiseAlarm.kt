/*
 * Seeds agv_manual_code with the raise-alarm manual command row, given order_no 21. run does not
 * consult the tables map. It logs the INSERT and executes it unconditionally, relying on INSERT
 * IGNORE so that a repeated run which hits an existing unique key inserts nothing instead of
 * failing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 agv_manual_code 表新增手动指令 raise-alarm 触发声光告警
 */
object V230608b_AddData_AgvManualCode_RaiseAlarm : IPatchRunner {
    // 此处使用ignore在唯一键冲突时忽略本次数据insert 可以用于初始化数据使用
    const val SQL_addata =
        """INSERT IGNORE INTO agv_manual_code (cmd_code,cmd_name,sample_code,remark,order_no) VALUES ('raise-alarm','触发声光告警','raise-alarm 90302 网络异常','raise-alarm <int 错误码> <string 错误提示语>',21)"""

    override fun dblist(): List<String> = super.dblist()

    override fun tableschema(): String = super.tableschema()

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    /**
     * ddl returns this data INSERT even though it is not a schema change.
     */
    override fun ddl(): List<String> {
        return listOf(SQL_addata)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        runLog(SQL_addata)
        // update returns 1 when the row is inserted and 0 when IGNORE skips a duplicate, and
        // neither result is checked.
        jdbc.update(SQL_addata)
    }

    private fun runLog(msg: Any) {
        info("run",msg)
    }

    // 以类名写入 influx 日志
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }
}
