/*
 * Adds the 'task.status' entry with status_id 8 to pub_status, running the insert on every call.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230206b_AddData_PubStatus : IPatchRunner {

    private val SQL_addrows = """
INSERT ignore INTO pub_status (tag,status_id,status_name,group_id,group_name,order_no) VALUES
('task.status',8,'已合并',8,'已合并',8.0)
    """.trim()

    override fun ddl(): List<String> {
        return listOf(SQL_addrows)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // There is no metadata check here; INSERT IGNORE skips the row instead of failing when it
        // collides with an existing unique key.
        jdbc.update(SQL_addrows)
    }
}
