/*
 * Loads a task's batch-picking steps in step order. Each step is joined to its source and
 * destination shelf locations to get their depths and matching stack ids. Columns are mapped by
 * bean property name into TaskBatchPicking.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.domain.TaskBatchPicking
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

@Service
open class BatchPickingDAOImpl : IBatchPickingDAO{
    private val PICKING_ROWMAPPER = BeanPropertyRowMapper<TaskBatchPicking>(TaskBatchPicking::class.java)

    @Autowired
    var jdbc: JdbcTemplate? = null

    override fun listByTaskID(taskId: Long): List<TaskBatchPicking> {
        val db = jdbc
        // Throws IllegalArgumentException if Spring has not injected the template.
        require(db != null) { "expecting jdbc != null" }
        // Stacks match on height rounded to hundredths, so 1.234 and 1.23 both give 123. Because
        // these are inner joins, a step with no matching shelf or stack row is dropped.
        return db.query("""
select
    b.*,
    c1.stack_id as srccellid,
    c2.stack_id as dstcellid,
    f1.depth as srcdepth,
    f2.depth as dstdepth
from
    task_batch_picking b
    join map_shelf f1 on b.src_loc_id=f1.location_id
    join map_shelf f2 on b.dst_loc_id=f2.location_id
    join map_shelf_stack c1 on f1.location_id=c1.location_id and round(b.src_height*100,0)=round(c1.height*100,0)
    join map_shelf_stack c2 on f2.location_id=c2.location_id and round(b.dst_height*100,0)=round(c2.height*100,0)
where
    b.task_id=$taskId
order by 
    b.step_id""".trimIndent(),PICKING_ROWMAPPER)!!
    }

}
