/*
 * Creates the project_scanmode table and seeds it with one 'default' row for each scene in
 * map_scene. The table holds taking and putting scan modes for each scene, keyed by a cell key.
 * run acts only when the table map it is given has no project_scanmode entry, and it logs each
 * statement before executing it. The create must come before the insert, because the insert fills
 * the new table.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**创建扫码配置表*/
object V240226a_CreateTable_ProjectScanmode: IPatchRunner {
    const val sqlCreateTable = """create table project_scanmode(
id int unsigned not null auto_increment primary key comment 'ID',
sceneid int unsigned  not null default 0 comment '场景ID',
cellkey varchar(50) not null comment '库位关键字（支持正则，`default`表示默认库位）',
takingmode tinyint unsigned not null default 0 comment '取货模式 0-不扫码 1-扫料箱码　2-扫货架码 3-扫货架码+料箱码', 
puttingmode tinyint unsigned not null default 0 comment '放货模式 0-不扫码 1-扫货架码'
) comment '取放货扫码模式配置'"""

    /**
     * Each scene_id gets cellkey 'default' with takingmode 1 and puttingmode 1, so scenes 3 and 7
     * would yield two rows. IGNORE turns row errors into warnings instead of failing the
     * statement.
     */
    const val sqlInitData = """INSERT IGNORE INTO project_scanmode (sceneid, cellkey, takingmode, puttingmode) select scene_id, 'default', 1, 1 from map_scene"""

    /**
     * Logs with id -1 and this object's simple class name as the source.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    override fun ddl(): List<String> = listOf(sqlCreateTable, sqlInitData)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // When the table already exists, neither statement runs, so a rerun does not add a second
        // set of default rows.
        if (!tables.containsKey("project_scanmode")) {
            logRun(sqlCreateTable)
            jdbc.update(sqlCreateTable)
            logRun(sqlInitData)
            jdbc.update(sqlInitData)
        }
    }

    private fun logRun(msg: Any?) = info("run", msg)
}
