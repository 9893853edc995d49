/*
 * Creates or replaces the v_ioswap_remark view, which joins each task with its zone group, order
 * pool and ioswap_box rows to build one remark per task. run() sends both ddl() statements as one
 * batch, the limit change first.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/*

联合查询相关数据生成备注字段

 */
object V230515a_ModifyView_ioswap_remark: IPatchRunner {
    /**
     * group_concat output is cut at group_concat_max_len. Raising it to 10000 keeps long box lists
     * intact until left() trims the text to 3000 characters, the width of task_queue.remark.
     */
    private val sql_modify_maxlen = """set global group_concat_max_len=10000"""
    /**
     * The inner join drops tasks without boxes. Absent zone or pool names show as 无.
     */
    private val sql_modify_view = """
CREATE OR REPLACE VIEW `v_ioswap_remark` AS
select
    `q`.`task_id` AS `taskid`,
    left(
        concat('区域组:', ifnull(`g`.`zonename`, '无'), '\n运单池:', ifnull(`p`.`poolname`, '无'), '\n', 
            group_concat('箱号:', `b`.`boxcode`, ' 从', `b`.`srcalias`, ' 到', `b`.`dstalias` order by `b`.`itemid` ASC separator '\n'))
    , 3000) AS `remark`
from
    (((`ioswap_box` `b`
join `task_queue` `q` on
    ((`b`.`taskid` = `q`.`task_id`)))
left join `zonegroup` `g` on
    ((`q`.`zoneid` = `g`.`zoneid`)))
left join `orderpool` `p` on
    ((`q`.`poolid` = `p`.`poolid`)))
group by
    `q`.`task_id`        
    """.trim()

    override fun ddl(): List<String> {
        return listOf(sql_modify_maxlen, sql_modify_view)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        jdbc.batchUpdate(*ddl().toTypedArray())
    }
}
