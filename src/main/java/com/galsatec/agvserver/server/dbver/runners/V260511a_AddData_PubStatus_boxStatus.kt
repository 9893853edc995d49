/*
 * Adds four box.status entries to pub_status, with status ids 0 through 3, in a single INSERT
 * IGNORE statement. Any failure is logged as a warning and is not thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * pub_status 增加 box.status 状态数据
 */
object V260511a_AddData_PubStatus_boxStatus : IPatchRunner {
    /**
     * 操作记录到日志
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }

    /**
     * With INSERT IGNORE, rows that collide with an existing unique key are skipped instead of
     * failing the statement. trim drops the leading newline and the trailing spaces.
     */
    private val SQL_addrows = """
INSERT ignore INTO pub_status (tag,status_id,status_name) VALUES
('box.status',0,'未开始'),
('box.status',1,'已取货'),
('box.status',2,'已放货'),
('box.status',3,'已取消')
    """.trim()


    /**
     * Returns the same single statement that run executes.
     */
    override fun ddl(): List<String> = listOf(SQL_addrows)

    /**
     * 运行步骤
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = log("run", msg)
        for (sql in listOf(SQL_addrows)) {
            runCatching {
                // A failure here is logged with its message only; the caller sees no exception.
                jdbc.execute(sql)
            }.onFailure { runLog("WARNING ${it.message}") }
        }
    }


}
