package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V260928a_CreateTable_PipelineTemplateVersion: IPatchRunner {
    /**
     * The unique key on (template_id, version) rejects a second row for the same template version,
     * and id is assigned by auto_increment.
     */
    const val sqlCreateTable = """create table if not exists pipeline_template_version(
id bigint unsigned not null auto_increment primary key comment '主键',
template_id varchar(64) not null comment '模板标识（运单 jsonext.templateCode 指向它）',
`version` int unsigned not null comment '模板版本号（同模板内唯一，内容不可变）',
content MEDIUMTEXT not null comment '模板 JSON 全文（扁平步骤表，见 pipeline/plan/0922.md）',
create_time datetime not null default current_timestamp comment '创建时刻',
unique key uk_pipeline_template_version_tpl_ver(template_id, `version`)
) comment '可编排调度器流程模板版本'"""

    private fun info(method: String, msg: Any? = "called"){
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    override fun ddl():List<String> {
        return listOf(sqlCreateTable)
    }

    override fun run(jdbc: JdbcTemplate, tables:Map<String, TableInfo>)
    {
        val tbl = "pipeline_template_version"
        // Unlike a runner that registers the new table, this one leaves the tables map unchanged
        // after creating it.
        if(tables.containsKey(tbl)) return
        runLog(sqlCreateTable)
        jdbc.update(sqlCreateTable)
    }

    private fun runLog(msg: Any?) = info("run", msg)
}
