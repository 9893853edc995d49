/*
 * Creates the project_chatrcs_menu table and seeds it with one menu row, but only when the
 * supplied table map lacks that table. The insert runs right after the create, so the seed row is
 * written only at creation. If the table already exists, neither statement runs and existing rows
 * stay as they are. ddl lists both statements in the same order.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V231212a_CreateTable_ProjectChatrcsMenu : IPatchRunner {
    private fun info(method:String,msg:Any?="called"){
        InfluxLogger.log(InfluxTable.root,-1,javaClass.simpleName,method,msg)
    }

    val sqlCreateTable="""
        create table project_chatrcs_menu(
        menuid int unsigned not null auto_increment primary key comment '菜单ID',
        menuno int unsigned not null comment '菜单编号',
        menuname varchar(50) not null comment '菜单名称',
        msgurl varchar(100) not null comment '消息URL',
        posturl varchar(100) not null comment '提交URL'
        ) comment 'ChatRCS菜单';
    """.trimIndent()

    /**
     * menuid is auto_increment, so the insert leaves it out and the database assigns the id.
     */
    val sqlInitData="""
INSERT INTO project_chatrcs_menu (menuno,menuname,msgurl,posturl) VALUES
(1,'单箱取消任务','/admin/chat/singlebox/scene-show.do','/admin/chat/singlebox/scene-select.do');
    """.trimIndent()

    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun ddl(): List<String> {
        return listOf(sqlCreateTable, sqlInitData)
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        val tb="project_chatrcs_menu"
        if(!tables.containsKey(tb)){
            runLog(sqlCreateTable)
            // The create must come first because the insert targets the new table.
            jdbc.update(sqlCreateTable)
            runLog(sqlInitData)
            jdbc.update(sqlInitData)
        }
    }
    private fun runLog(msg:Any?)=info("run",msg)
}
