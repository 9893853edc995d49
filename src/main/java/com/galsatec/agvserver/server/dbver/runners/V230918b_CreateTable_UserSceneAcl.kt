/*
 * Creates the user_scene_acl table, which links userid to sceneid. run skips the table when the
 * metadata map already lists it. The statement's own "if not exists" also keeps a stale map from
 * causing a failure.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V230918b_CreateTable_UserSceneAcl : IPatchRunner {
    /**
     * The unique key on (userid, sceneid) rejects a second row for the same pair. For example,
     * inserting (5, 2) twice fails on the second insert.
     */
    const val sqlCreateTable: String = "create table if not exists user_scene_acl(\n" +
            "itemid int unsigned not null auto_increment primary key comment 'id',\n" +
            "userid int unsigned not null default 0 comment '用户id',\n" +
            "sceneid int unsigned not null default 0 comment '场景id',\n" +
            "index(userid),\n" +
            "unique key(userid, sceneid)\n" +
            ") comment '用户场景权限表'"

    override fun ddl(): List<String> {
        return listOf(sqlCreateTable)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The key must match the lowercase table name exactly. A miss here is harmless, because
        // the create statement is itself conditional.
        if (!tables.containsKey("user_scene_acl")) {
            runLog(sqlCreateTable)
            jdbc.update(sqlCreateTable)
        }
    }

    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)
    }

    private fun runLog(msg: Any?) {
        info("run", msg)
    }
}
