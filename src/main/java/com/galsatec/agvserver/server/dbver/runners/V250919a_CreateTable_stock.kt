/*
 * Patch runner that makes sure the stock table exists and reloads it with three fixed locations.
 * run creates the table only when the passed table map has no stock entry, and it records that
 * table's columns in the same map. It then truncates the table and inserts the rows on every call.
 * ddl() lists the same three statements in that order. Failures of the truncate and insert are
 * logged through InfluxLogger instead of being thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Creates table stock if missing, then refills it with the initial rows.
 */
object V250919a_CreateTable_stock : IPatchRunner {
    const val sqlCreateTable = """CREATE TABLE `stock` (
  `stockid` int unsigned NOT NULL AUTO_INCREMENT,
  `loc` varchar(1000) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL,
  `box` varchar(100) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT '0',
  `status` varchar(100) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT 'empty',
  PRIMARY KEY (`stockid`)
) ENGINE=InnoDB AUTO_INCREMENT=56 DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
"""

    /**
     * This runs on every call, so any existing stock rows are removed, and the table ends with
     * only the three rows below when both statements succeed.
     */
    val truncateTable="TRUNCATE TABLE `stock`;"

    /**
     * trim() strips the leading spaces and newline so the statement starts at INSERT. box and
     * status are given explicitly even though they match the column defaults.
     */
    val sqlInsertSopSteps="     \n        INSERT INTO stock (loc,box,status) VALUES\n\t ('58-2','0','empty'),\n\t ('58-3','0','empty'),\n\t ('58-4','0','empty');\n".trim()

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(
            table = InfluxTable.root,
            robotid = -1L,
            classtag = this::class.java.simpleName,
            methodtag = method,
            msg = msg
        )
    }
    override fun ddl(): List<String> = listOf(
            sqlCreateTable,
        truncateTable,
            sqlInsertSopSteps)


    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tbl = "stock"
        if (!tables.containsKey(tbl)) {
            runLog(sqlCreateTable)
            // This call is not inside runCatching, so a failing CREATE throws out of run before
            // the truncate and insert are reached.
            jdbc.update(sqlCreateTable)
            (tables as MutableMap<String, TableInfo>)[tbl] = TableInfo().apply {
                tablename = tbl
                columns = "stockid,loc,box,status"
                    .split(',').map { c -> ColumnInfo().apply { tablename = tbl; columnname = c.trim() } }
                    .toMutableList()
            }
        }
        // Failures are only logged so that the remaining statements still run
        for(sql in arrayOf(
            truncateTable
            ,sqlInsertSopSteps)) {
            runCatching { jdbc.execute(sql) }.onFailure { e ->
                runLog("WARNING ${e.message}")
            }
        }
    }
    private fun runLog(msg: Any?) {
        info("run", msg)
    }
}
