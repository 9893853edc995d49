/*
 * Widens task_queue.remark to varchar(3000), non-null with default '-'.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230509a_ModifyColumn_taskqueue_remark: IPatchRunner {
    private val sql_modify_column = """
alter table task_queue modify remark varchar(3000) not null default '-' comment '运单描述';
    """.trim()

    override fun ddl(): List<String> {
        return listOf(sql_modify_column)
    }

    /**
     * Unlike the add-column runners, run() ignores the metadata and reissues ddl() on every call.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        jdbc.batchUpdate(*ddl().toTypedArray())
    }
}
