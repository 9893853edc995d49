/*
 * Loads the cells of one counting task and writes a scan result back to one task cell. Cells are
 * loaded by joining the task's cell rows with shelf stack, shelf, location and point tables. Both
 * methods use the injected JdbcTemplate, so it must be set before either is called.
 */
package com.galsatec.agvserver.server.cellcounting

import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

@Service
class CountingDataServiceImpl : ICountingDataService {
    @Autowired
    private var jdbc: JdbcTemplate? = null
    private val cellinforowmapper = BeanPropertyRowMapper(CountingCell::class.java)
    /**
     * Each selected column is aliased to a CountingCell property name so the BeanPropertyRowMapper
     * fills it; taskid is not selected.
     */
    override fun getbytaskid(taskid: Long): List<CountingCell> {
        require(jdbc != null)
        val sql = """
            select
                c.id,
                c.cellid,
                z.location_id  as locationid,
                z.pos_x as locationx,
                z.pos_y as locationy,
                f.point_id as pickingpointid,
                p.pos_x as pointx,
                p.pos_y as pointy,
                s.height,
                f.direction,
                c.boxno,
                c.boxflag
            from
                task_counting_cells c 
                join map_shelf_stack s on c.cellid=s.stack_id 
                join map_shelf f on s.location_id=f.location_id 
                join map_location z on z.location_id=s.location_id
                join v_map_point p on f.point_id=p.point_id
            where 
                c.taskid=$taskid
            """.trimIndent()
        // onEach copies the requested taskid onto every mapped cell and returns the same list,
        // which is empty when the task has no cells.
        return jdbc!!.query(sql, cellinforowmapper).onEach {
            it.taskid = taskid
        }

    }

    override fun updatecell(taskid: Long, cellid: Long, boxno: String, boxflag: Boolean): Boolean {
        require(jdbc != null)
        val updatetime = LocalDateTime.now().format(DateExtention.gFormat2Second)
        val sql = """
            update task_counting_cells set
                boxno=?,
                boxflag=?,
                scanflag=true,
                update_time='$updatetime'
            where
                taskid=$taskid
                and cellid=$cellid
        """.trimIndent()
        // Returns true only when exactly one row matches taskid and cellid, so zero or duplicate
        // matches give false; scanflag becomes true whether or not boxflag passed.
        val rowcount = jdbc!!.update(sql, boxno, boxflag)
        return rowcount == 1
    }
}
