/*
 * Updates rows in task_queue and looks up task pickup points through Spring JDBC. Both update
 * methods inline their values into SQL and change a row only while its status is in an allowed
 * set. They report success only when exactly one row changed. getTakingPointList chooses a query
 * by the task's model code and stamps each point with the task's scene and id. It caches the list
 * per task id for 600 seconds after last access, keeping at most 1024 tasks.
 */
package com.galsatec.agvserver.server.taskinfo

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.VTaskTakingPoint
import com.galsatec.agvserver.server.magic.TimeHelper
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.common.Helpers
import com.galsatec.common.time.DateExtention
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

@Service
class TaskInfoDataServiceImpl : ITaskInfoDataService {
    @Autowired
    private var jdbc: JdbcTemplate? = null
    private val takingpointmapper: BeanPropertyRowMapper<VTaskTakingPoint> = BeanPropertyRowMapper(VTaskTakingPoint::class.java)
    private val takingpointcache: Cache<Long, List<VTaskTakingPoint>> = CacheBuilder.newBuilder()
        .expireAfterAccess(600, TimeUnit.SECONDS).maximumSize(1024).build()


    /**
     * Moves a task to newstatus only if its current status is in oldstatuslist. A negative robotid
     * leaves robot_id untouched, and mileage of zero or less leaves milefrom and mileto untouched.
     */
    override fun updatestatus(taskid: Long, newstatus: Int, oldstatuslist: List<Int>, robotid:Long, mileage: Double) : Boolean {
        val db = jdbc
        require(db != null){ "expecting jdbc != null" }
        require(taskid > 0L){ "expecting taskid > 0L" }
        // An empty list would produce "in ()", so it is rejected before any SQL is built.
        require(oldstatuslist.isNotEmpty()){ "expecting oldstatuslist.isNotEmpty" }

        val time = LocalDateTime.now().format(DateExtention.gFormat2Second)

        // bindtime becomes now when status_id equals the processing code and is otherwise kept.
        // With positive mileage, milefrom takes the mileage in that same case, and mileto is set
        // to 0; in any other status milefrom is kept and mileto takes the mileage. Example:
        // mileage 12.5 and robotid 3 add the milefrom, mileto and robot_id=3 clauses, while
        // mileage 0 and robotid -1 add none.
        val sql = """
            update task_queue set 
                status_id=$newstatus,
                bindtime=case status_id when ${TaskStatus.processing.code} then '$time' else bindtime end,
                ${if(mileage > 0.0) "milefrom=case status_id when ${TaskStatus.processing.code} then $mileage else milefrom end," else ""}
                ${if(mileage > 0.0) "mileto=case status_id when ${TaskStatus.processing.code} then 0 else $mileage end," else ""}
                ${if(robotid >= 0L) "robot_id=$robotid, " else ""}
                update_time='${TimeHelper.now().time()}'       
            where 
                task_id=$taskid
                and status_id in (${oldstatuslist.joinToString()})
        """.trimIndent()

        val ret = db.update(sql)

        // Zero affected rows means the task id is unknown or its status was not in the allowed
        // list.
        return ret == 1
    }

    /**
     * Reassigns the robot only while the task's status is 0, 1, 2 or 3, and returns false
     * otherwise.
     */
    override fun updaterobotid(taskid: Long, robotid: Long) : Boolean {
        val db = jdbc
        require(db != null){ "expecting jdbc != null" }
        require(taskid > 0L){ "expecting taskid > 0L" }
        // Unlike updatestatus, a robot id of 0 is rejected here.
        require(robotid > 0L){ "expecting robotid > 0L" }

        val time = LocalDateTime.now().format(DateExtention.gFormat2Second)

        val sql = """
            update task_queue set robot_id=$robotid,update_time='$time' 
            where 
                task_id=$taskid
                and status_id in (0,1,2,3)
        """.trimIndent()

        val ret = db.update(sql)

        return ret == 1
    }

    /**
     * Throws if the JDBC template is missing, the task is empty or its model code is blank.
     */
    override fun getTakingPointList(taskinfo: TaskInfo): List<VTaskTakingPoint> {
        val db = jdbc
        require(db != null) { "expecting jdbc != null" }
        require(taskinfo.isnotempty()) { "expecting taskinfo.isnotempty" }
        require(Helpers.isTrue(taskinfo.modelCode?.isNotBlank())){ "expecting taskinfo.modelCode.isNotBlank" }

        // A cache hit returns early, so changes to the task's rows stay unseen until the entry
        // expires.
        takingpointcache.getIfPresent(taskinfo.taskId)?.also { return it }

        // Each branch maps point_id, pos_x and pos_y onto VTaskTakingPoint. Transfer reads the
        // source location directly, and the shelf-based models resolve the source shelf to its map
        // point.
        val pointlist = when {
            taskinfo.modelCode == TaskModelCode.transfer.code -> {
                //转运
                db.query("""
                    select
                        l.location_id AS point_id,
                        l.pos_x AS pos_x,
                        l.pos_y AS pos_y
                    from
                        task_transfer t
                        join map_location l on t.src_loc_id = l.location_id
                    where
                        t.task_id=${taskinfo.taskId}
                """, takingpointmapper)
            }
            // Manual navigation uses the task's destination point rather than a source location.
            taskinfo.modelCode == TaskModelCode.manualnavigate.code -> {
                //自主寻址到点
                db.query("""
                    select
                        t.point_id,
                        t.pos_x,
                        t.pos_y
                    from
                        v_map_point t
                    where
                        t.point_id=${taskinfo.dstlocid}
                """, takingpointmapper)
            }
            taskinfo.modelCode == TaskModelCode.batchpicking.code -> {
                //摘果
                db.query("""
                    select
                        p.point_id,
                        p.pos_x,
                        p.pos_y
                    from
                        task_batch_picking t
                        join map_shelf f on t.src_loc_id = f.location_id
                        join v_map_point p on f.point_id = p.point_id
                    where
                        t.task_id=${taskinfo.taskId}
                """, takingpointmapper)
            }
            taskinfo.modelCode == TaskModelCode.sequencein.code -> {
                //顺序入库
                db.query("""
                    select
                        p.point_id,
                        p.pos_x,
                        p.pos_y
                    from
                        task_seqin_box t
                        join map_shelf f on t.src_loc_id = f.location_id
                        join v_map_point p on f.point_id = p.point_id
                    where
                        t.task_id=${taskinfo.taskId}
                """, takingpointmapper)
            }
            // This table names its columns taskid and srcshelfid rather than task_id and
            // src_loc_id.
            taskinfo.modelCode == TaskModelCode.ioswap.code -> {
                //入出库互换
                db.query("""
                    select
                        p.point_id,
                        p.pos_x,
                        p.pos_y
                    from
                        ioswap_box t
                        join map_shelf f on t.srcshelfid = f.location_id
                        join v_map_point p on f.point_id = p.point_id
                    where
                        t.taskid=${taskinfo.taskId}
                """, takingpointmapper)
            }
            else -> {
                // An unknown model code gives an empty list, which is still cached below.
                listOf()
            }
        }

        // None of the queries select scene or task id, so they are copied from the task.
        pointlist.forEach {
            it.sceneId = taskinfo.sceneId
            it.taskId = taskinfo.taskId
        }

        takingpointcache.put(taskinfo.taskId, pointlist)

        return pointlist
    }

}
