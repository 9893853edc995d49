/*
 * Defines the view v_ioswap_remark, with one row per task and a text remark naming its zone group,
 * order pool and boxes. Because the statement is create or replace, run executes it on every call
 * without checking metadata.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230104b_AlterView_v_ioswap_remark : IPatchRunner {
    private val SQL_AlterView_v_ioswap_remark =
        """
create or replace view v_ioswap_remark as
select 
    q.task_id as taskid,
    concat('区域组:', ifnull(g.zonename, '无'), '\n运单池:',ifnull(p.poolname,'无'), 
        '\n', group_concat('箱号:', b.boxcode, 
            ' 从', b.srcalias, ' 到', b.dstalias 
            order by b.itemid separator '\n' ) 
    ) as remark
from 
    ioswap_box b 
    join task_queue q on b.taskid=q.task_id
    left outer join zonegroup g on q.zoneid=g.zoneid
    left outer join orderpool p on q.poolid=p.poolid
group by q.task_id
"""
    override fun ddl(): List<String> {
        return listOf(
            SQL_AlterView_v_ioswap_remark
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        jdbc.update(SQL_AlterView_v_ioswap_remark)
    }

}
