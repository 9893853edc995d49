/*
 * Two MySQL tables, project_bizflag and project_caller, are created by this patch runner. Each
 * table gets a unique index on scene ID plus a key column. ddl() exposes the statements, and run()
 * executes each one only when its table name is missing from the supplied table map. Every
 * executed statement is first logged through InfluxLogger.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V231013a_CreateTable_ProjectBizflag_ProjectCaller : IPatchRunner {
    /**
     * Sends a message to the root Influx table, tagged with this object's simple class name and
     * the calling method name.
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root,-1, this::class.java.simpleName, method, msg)
    }
    /**
     * Rows default to srcflag 101, dstflag 201 and adjustflag 0. The unique index rejects a second
     * row with the same sceneid and cellkey.
     */
    const val sqlCreateProjectBizflag = "create table project_bizflag(\n" +
            "itemid int unsigned not null auto_increment primary key comment 'ID',\n" +
            "sceneid  int unsigned not null default 0 comment '场景ＩＤ',\n" +
            "cellkey varchar(50) not null comment '库位关键字',\n" +
            "srcflag int not null default 101 comment '入库业务类型',\n" +
            "dstflag int not null default 201 comment '出库业务类型',\n" +
            "adjustflag int not null default 0 comment '理货业务类型',\n" +
            "unique index (sceneid,cellkey)\n" +
            ") comment '出入库业务类型'"
    /**
     * Within one scene, each caller string may appear only once.
     */
    const val sqlCreateProjectCaller = "create table project_caller(\n" +
            "itemid int unsigned not null auto_increment primary key comment 'ID',\n" +
            "sceneid  int unsigned not null default 0 comment '场景ＩＤ',\n" +
            "caller varchar(50) not null comment '下单caller',\n" +
            "unique index (sceneid,caller)\n" +
            ") comment '下单caller映射表'"
    
    /**
     * Returns the same statements, in the same order, as run() executes.
     */
    override fun ddl(): List<String> {
        return listOf(sqlCreateProjectBizflag, sqlCreateProjectCaller)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any?) = info("run", msg)
        // The CREATE statements lack IF NOT EXISTS, so MySQL would fail on an existing table. This
        // exact-name key check keeps a rerun from failing.
        if (!tables.containsKey("project_bizflag")) {
            runLog(sqlCreateProjectBizflag)
            jdbc.update(sqlCreateProjectBizflag)
        }
        if (!tables.containsKey("project_caller")) {
            runLog(sqlCreateProjectCaller)
            jdbc.update(sqlCreateProjectCaller)
        }
    }
}
