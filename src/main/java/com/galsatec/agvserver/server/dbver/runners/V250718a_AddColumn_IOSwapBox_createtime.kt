/*
 * Adds a createtime datetime column, not null and defaulting to now(), to ioswap_box as one schema
 * patch. ddl returns the ALTER text. run executes it only if the given table metadata has no
 * column named createtime in any letter case, then records a ColumnInfo in that metadata so the
 * shared map matches the altered table.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250718a_AddColumn_IOSwapBox_createtime: IPatchRunner {
    const val sqlAddColumn = "alter table ioswap_box add createtime datetime not null default now() comment '创建时间'"

    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> {
        return listOf(sqlAddColumn)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = info("run", msg)

        val t = tables["ioswap_box"]
        if (t == null) {
            runLog("WARNING table `ioswap_box` not found")
            return
        }

        // 确认该column是否存在
        val exists = t.columns.any { it.columnname.equals("createtime", ignoreCase = true) }
        // A case-insensitive match, whether from the schema or an earlier run, skips the ALTER, so
        // running the patch twice changes nothing.
        if (!exists) {
            try {
                jdbc.batchUpdate(sqlAddColumn)

                // 补充进数据结构
                t.columns.add(ColumnInfo().apply {
                    tablename = t.tablename
                    columnname = "createtime"
                })
            }catch (e: Throwable) {
                // Errors are logged and swallowed, and the column is then not recorded.
                runLog("WARNING ${e.message}")
            }
        }
    }
}
