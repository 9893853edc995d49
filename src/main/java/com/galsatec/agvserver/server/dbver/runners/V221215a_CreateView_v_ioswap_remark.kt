/*
 * Defines the v_ioswap_remark view, which builds one text remark per task from its ioswap_box
 * rows. ddl() returns the view SQL, and run() executes it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V221215a_CreateView_v_ioswap_remark  : IPatchRunner {
    /**
     * Rows are grouped by task. For example, a task with two boxes yields a zone line, then a pool
     * line, then two box lines ordered by itemid. The inner join drops boxes whose taskid matches
     * no task_queue row. The outer joins put fallback text in place of a missing zone or pool
     * name.
     */
    private val SQL_CreateView_v_ioswap_remark:String = """
create or replace view v_ioswap_remark as
select 
    q.task_id as taskid,
    concat('区域组:', ifnull(g.zonename, '无'), '\n运单池:',ifnull(p.poolname,'无'), 
        '\n', group_concat('箱号:', b.boxcode, 
            ' 从', s.cell_name,'(',s.aliasname,')', ' 到',d.cell_name,'(',d.aliasname,')' 
            order by b.itemid separator '\n' ) 
    ) as remark
from 
    ioswap_box b 
    left outer join v_shelf_cell s on b.srccellid=s.cell_id
    left outer join v_shelf_cell d on b.dstcellid=d.cell_id
    join task_queue q on b.taskid=q.task_id
    left outer join zonegroup g on q.zoneid=g.zoneid
    left outer join orderpool p on q.poolid=p.poolid
group by q.task_id
"""

    override fun ddl(): List<String> {
        return listOf( SQL_CreateView_v_ioswap_remark);
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // "create or replace" lets this rerun and overwrite an existing view without error.
        jdbc.update(SQL_CreateView_v_ioswap_remark)
    }
}
