/*
 * Patch that removes user-defined take-box and release-box manual commands and rewrites the sample
 * code and remark of the system versions. ddl orders the delete before the two updates, and run
 * sends all three as one JDBC batch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 1、删除 用户手动指令中的 取放箱类 指令
 * 2、更新 系统手动指令中的 取放箱类 指令示例与说明
 */
object V260716a_Update_AgvManualCode : IPatchRunner {
    /**
     * The prefix patterns also match any user command code that merely starts with take-box or
     * release-box, not only the exact codes.
     */
    val sqlDelUserCode = "delete from user_manual_code where cmd_code like 'take-box%' or cmd_code like 'release-box%'"
    val sqlUpdateTakeBox = "update agv_manual_code set sample_code='take-box shelve=1.0 2.0 3.0 180 box=BOX001 check=0 scan=1 return=0', remark='take-box shelve=x y z 朝向 box=编码 check=是否校验 scan=是否扫码 return=是否返回地码' where cmd_code='take-box'"
    val sqlUpdateReleaseBox = "update agv_manual_code set sample_code='release-box shelve=1.0 2.0 3.0 180 box=BOX001 check=0 scan=1 down=0 return=0', remark='release-box shelve=x y z 朝向 box=编码  check=是否校验 scan=是否扫码 down=是否边放边降 return=是否返回地码' where cmd_code='release-box'"

    private fun log(method: String, msg: Any="called") = InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg )
    override fun ddl(): List<String> = listOf(sqlDelUserCode,sqlUpdateTakeBox,sqlUpdateReleaseBox)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The three statements go in one batch inside one try. A failure is logged as a warning
        // and not rethrown, and how many statements took effect before it depends on the driver.
        try { jdbc.batchUpdate(*ddl().toTypedArray()) } catch (e: Throwable) {
            log("run", "WARNING ${e.message}")
        }
    }
}
