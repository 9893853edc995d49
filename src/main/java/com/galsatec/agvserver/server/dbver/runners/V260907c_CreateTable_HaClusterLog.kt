/*
 * Creates the ha_cluster_log table once, then records it in the caller's table map so later
 * lookups in that map see it as present. run() returns at once when the map already lists the
 * table; otherwise it logs the DDL, executes it and registers the column names.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * RCS 高可用集群容灾日志表。
 *
 *  - id bigint unsigned auto_increment 主键
 *  - tag varchar(64)  日志分类标签（等价于原 logger 名）
 *  - content varchar(2000) 日志内容
 *  - create_time datetime 写入时间
 */
object V260907c_CreateTable_HaClusterLog : IPatchRunner {

    private fun info(method: String, msg: Any = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    private fun runLog(msg: Any) = info("run", msg)

    /**
     * The (tag, create_time desc) index serves newest-first reads for one tag, and the second
     * index covers time-range reads across all tags.
     */
    const val sqlCreateTable = """create table if not exists ha_cluster_log(
id bigint unsigned not null auto_increment comment '主键',
tag varchar(64) not null comment '日志分类标签，等价于原logger名，格式{实体名}-{机器人ID}-{节点ID}',
content varchar(2000) not null comment '日志正文，单行JSON',
create_time datetime not null default current_timestamp comment '写入时间',
primary key(id),
key ha_cluster_log_tag_time(tag, create_time desc),
key ha_cluster_log_create_time(create_time desc)
) comment 'RCS高可用集群容灾日志'"""

    override fun ddl() = listOf(sqlCreateTable)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tbl = "ha_cluster_log"
        // The lookup is by exact name, so a table listed under other casing would not match and
        // the create would run; if not exists keeps that case from failing.
        if (tables.containsKey(tbl)) return

        runLog(sqlCreateTable)
        jdbc.update(sqlCreateTable)

        (tables as MutableMap<String, TableInfo>)[tbl] = TableInfo().apply {
            this.tablename = tbl
            // Only column names are filled and their types stay unset; this list has to be changed
            // along with the DDL when columns change.
            this.columns = "id,tag,content,create_time".split(',').map { col ->
                ColumnInfo().apply {
                    this.tablename = tbl
                    this.columnname = col.trim()
                }
            }.toMutableList()
        }
    }
}
