/*
 * Extends flux_log with six dashboard columns and then inserts four IoT rule rows that fill them.
 * run() looks up flux_log in the supplied table map and adds only columns whose names are absent
 * from its column list. Each successful addition is appended back into that TableInfo, so the
 * cached metadata matches the database. The insert runs after the column loop because it names the
 * new columns, and failures at either step are logged rather than thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260730c_AlterTable_flux_log_iot_dashboard : IPatchRunner {

    private fun info(method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    /**
     * Each entry is a full column definition whose first space-delimited token is the column name;
     * run() depends on that layout.
     */
    private val alterColumns = listOf(
        "category VARCHAR(50) DEFAULT NULL COMMENT '仪表板分类'",
        "dashboard_enabled TINYINT NOT NULL DEFAULT 0 COMMENT '是否在仪表板展示'",
        "severity TINYINT NOT NULL DEFAULT 1 COMMENT '0=info 1=warn 2=error'",
        "sort_order INT NOT NULL DEFAULT 100 COMMENT '仪表板排序'",
        "default_minutes INT NOT NULL DEFAULT 15 COMMENT '默认统计分钟'",
        "panel_title VARCHAR(100) DEFAULT NULL COMMENT '卡片标题'"
    )

    /**
     * Kotlin raw strings do not process escapes, so the SQL text keeps both backslashes before
     * each bracket. Severity values follow the column comment: offline 2, timeout 1, cell status
     * 1, online 0.
     */
    private val sqlInsertIotRules = """
        INSERT IGNORE INTO flux_log (measurements,code,status,include,not_include,or_include,category,dashboard_enabled,severity,sort_order,default_minutes,panel_title) VALUES
        ('rcsgateway8020','IoT-库位状态',1,'\\[IOT\\] event=cell_status','','','iot_cell',1,1,10,15,'IoT库位状态'),
        ('rcsgateway8020','IoT-PLC离线',1,'\\[IOT\\] event=plc_offline','','','iot_plc_offline',1,2,1,15,'PLC离线'),
        ('rcsgateway8020','IoT-PLC超时',1,'\\[IOT\\] event=plc_timeout','','','iot_plc_timeout',1,1,2,15,'PLC通信超时'),
        ('rcsgateway8020','IoT-PLC在线',1,'\\[IOT\\] event=plc_online','','','iot_plc_online',1,0,3,15,'PLC在线');
    """.trimIndent()

    /**
     * Lists an ALTER for every column without checking which ones already exist, unlike run().
     */
    override fun ddl(): List<String> =
        alterColumns.map { col -> "ALTER TABLE flux_log ADD COLUMN $col" } + listOf(sqlInsertIotRules)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val table = tables["flux_log"]
        if (table == null) {
            info("run", "WARNING table flux_log not found")
            return
        }
        for (colDef in alterColumns) {
            // For example, "category VARCHAR(50) ..." yields "category".
            val columnName = colDef.substringBefore(' ')
            // The match ignores case, so an existing column named CATEGORY also counts as present.
            if (table.columns.any { it.columnname.equals(columnName, ignoreCase = true) }) continue
            val sql = "ALTER TABLE flux_log ADD COLUMN $colDef"
            runCatching { jdbc.execute(sql) }.onSuccess {
                table.columns.add(ColumnInfo().apply { tablename = "flux_log"; this.columnname = columnName })
            }.onFailure { info("run", "WARNING ${it.message} sql=$sql") }
        }
        // Runs even if an ALTER failed; in that case the insert may fail on a missing column, and
        // that failure is only logged.
        runCatching { jdbc.execute(sqlInsertIotRules) }
            .onFailure { info("run", "WARNING ${it.message}") }
    }
}
