/*
 * Adds enableflag, a non-null tinyint column with default 1, to project_area. run looks up the
 * table's metadata and hands it, the column name and the ALTER statement to
 * DbverPatchService.addColumnIfMissing.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V261027a_AddColumn_ProjectArea_enableflag: IPatchRunner {


        const val sqlAddColumn = "alter table project_area add column enableflag tinyint not null default 1 comment '分区调度启用标记：1启用，0停用'"

        override fun ddl(): List<String> = listOf(sqlAddColumn)
        override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
            // Missing metadata for project_area throws IllegalArgumentException rather than
            // skipping the patch.
            val ti = tables["project_area"] ?: throw IllegalArgumentException("table `${"project_area"}` not found")
            DbverPatchService.addColumnIfMissing(jdbc, ti, "enableflag", sqlAddColumn)
        }



}
