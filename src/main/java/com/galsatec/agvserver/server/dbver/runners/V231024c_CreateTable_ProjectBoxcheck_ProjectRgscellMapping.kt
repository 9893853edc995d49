/*
 * This runner creates project_boxcheck and project_rgscell_mapping. Both use CREATE TABLE IF NOT
 * EXISTS, and run() also skips any table already present in the supplied map. Statements that do
 * execute are logged to Influx first. Each table is unique on sceneid plus one key column.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V231024c_CreateTable_ProjectBoxcheck_ProjectRgscellMapping : IPatchRunner {
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root,-1, this::class.java.simpleName, method, msg)
    }
    /**
     * When srckey is omitted it defaults to '?', so one scene can hold only one such defaulted
     * row.
     */
    private const val sqlCreateBoxcheck="""create table if not exists project_boxcheck(
itemid int unsigned not null auto_increment primary key comment 'ID',
sceneid int unsigned not null,
srckey varchar(50) not null default '?',
unique key(sceneid, srckey)
) comment='项目扫码配置'"""
    /**
     * Its three text columns use utf8mb4_unicode_ci collation, which sets how the unique (sceneid,
     * cell) key compares cell names.
     */
    private const val sqlCreateRgscellMapping="""create table if not exists project_rgscell_mapping (
itemid int unsigned NOT NULL AUTO_INCREMENT COMMENT 'auto row id',
sceneid int unsigned NOT NULL COMMENT '场景ｉｄ',
cell varchar(50) COLLATE utf8mb4_unicode_ci NOT NULL COMMENT '库位名',
srcalias varchar(50) COLLATE utf8mb4_unicode_ci NOT NULL COMMENT '取货库位别名',
dstalias varchar(50) COLLATE utf8mb4_unicode_ci NOT NULL COMMENT '放货库位别名',
PRIMARY KEY (itemid),
UNIQUE KEY (sceneid,cell)
) comment='项目RGS库位映射'"""
    

    override fun ddl(): List<String> {
        return listOf(sqlCreateBoxcheck, sqlCreateRgscellMapping)
    }

    /**
     * Because the SQL already has IF NOT EXISTS, the map check mainly avoids a needless round trip
     * and log entry. A table missing from the map still gets a harmless statement.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = info("run", msg)
        if (!tables.containsKey("project_boxcheck")) {
            runLog(sqlCreateBoxcheck)
            jdbc.update(sqlCreateBoxcheck)
        }
        if (!tables.containsKey("project_rgscell_mapping")) {
            runLog(sqlCreateRgscellMapping)
            jdbc.update(sqlCreateRgscellMapping)
        }
    }
}
