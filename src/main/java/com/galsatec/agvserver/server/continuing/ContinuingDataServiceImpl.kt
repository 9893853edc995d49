/*
 * Reads and writes continuation-order data through JdbcTemplate. loadPoolingBoxes returns the
 * boxes of tasks that are still unfinished, together with their source and destination shelf
 * positions. loadOriginBills maps box keys to the latest task of each key, paired with that task's
 * boxes. genNewBill copies such a task into a new highest-priority task_queue row and then copies
 * each of its boxes under the new task id. Each of these three methods requires the injected jdbc,
 * and the class-level transaction rolls back on any exception, so a failed box insert also undoes
 * the new task row.
 */
package com.galsatec.agvserver.server.continuing

import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.magic.SQLHelper
import com.galsatec.agvserver.server.model.TaskStatus
import org.apache.commons.lang.StringEscapeUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.jdbc.support.GeneratedKeyHolder
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional(rollbackFor = [Exception::class])
class ContinuingDataServiceImpl : IContinuingDataService {

    @Autowired
    private var jdbc: JdbcTemplate? = null

    /**
     * BeanPropertyRowMapper fills properties from columns by name, so aliases such as srcpointid
     * or dstshelfposx in the queries must match IOSwapBox property names.
     */
    private val boxmapper = BeanPropertyRowMapper(IOSwapBox::class.java)
    private val taskmapper = BeanPropertyRowMapper(TaskInfo::class.java)

    override fun loadPoolingBoxes(): List<IOSwapBox> {
        require(jdbc != null)

        // These five status codes are joined into a comma list for the in(...) clause, so only
        // boxes whose task has one of these statuses are returned.
        val statuslist = listOf(
            TaskStatus.initial.code,
            TaskStatus.waiting.code,
            TaskStatus.scheduling.code,
            TaskStatus.processing.code,
            TaskStatus.paused.code,
        )

        // Inner joins drop any box whose task, source shelf or destination shelf row is missing; a
        // null or empty result becomes emptyList instead of an exception.
        return jdbc!!.query(
            """
            select
                b.*,
                f1.point_id as srcpointid,
                f1.direction as srcshelfdir,
                l1.location_name as srcshelfname,
                l1.pos_x as srcshelfposx,
                l1.pos_y as srcshelfposy,
                f2.point_id as dstpointid,
                f2.direction as dstshelfdir,
                l2.location_name as dstshelfname,
                l2.pos_x as dstshelfposx,
                l2.pos_y as dstshelfposy
            from
                ioswap_box b
                join task_queue q on b.taskid=q.task_id
                join map_shelf f1 on b.srcshelfid=f1.location_id
                join map_location l1 on f1.location_id=l1.location_id
                join map_shelf f2 on b.dstshelfid=f2.location_id
                join map_location l2 on f2.location_id=l2.location_id
            where 
                q.status_id in (${statuslist.joinToString(",")})
            order by
                b.itemid
            """.trimIndent(), boxmapper
        )?.takeIf { it.isNotEmpty() } ?: emptyList()
    }

    fun String.escapesql(): String {
        return StringEscapeUtils.escapeSql(this)
    }

    override fun loadOriginBills(boxlist: List<ContinuingBoxInfo>): List<BillInfo> {
        require(jdbc != null)
        require(boxlist.isNotEmpty())

        // keystring only feeds the exception messages; the query itself binds the raw keys through
        // :keys.
        val keystring = boxlist.joinToString(",") { "'" + it.key().escapesql() + "'" }
        // On MySQL the utf8mb4_bin collation makes the key comparison byte-exact; other databases
        // get no collate clause.
        val collate_utf8mb4_bin = if (SQLHelper.is_mysql()) "collate utf8mb4_bin" else ""

        // Keys are matched against boxcode, a colon and rgstaskid as text, e.g. box code A1 with
        // rgstaskid 7 matches only the key A1:7; no matching box throws.
        val bl = NamedParameterJdbcTemplate(jdbc!!).query(
            """
            select
                b.taskid,
                b.boxcode,
                b.rgstaskid
            from
                ioswap_box b
            where 
                concat(b.boxcode, ':', cast(b.rgstaskid as char)) ${collate_utf8mb4_bin} in (:keys)
            order by
                b.itemid
            """.trimIndent(), mapOf("keys" to boxlist.map { it.key() }), boxmapper
        )?.takeIf { it.isNotEmpty() } ?: throw RuntimeException("tidlist.isNullOrEmpty ${keystring}")

        // the highest task id per box key is the latest task of that box
        val latesttidlist = bl.groupBy { it.boxcode + ":" + it.rgstaskid }.values.map { it.maxOf { box -> box.taskid } }.distinct()

        // Loads the task rows for the latest task ids; if none are found, it throws with the id
        // list.
        val tl = jdbc!!.query(
            """select * from task_queue where task_id in (${latesttidlist.joinToString(",")})""",
            taskmapper
        )?.takeIf { it.isNotEmpty() } ?: throw RuntimeException("tl.isNullOrEmpty ${latesttidlist}")

        // Unlike loadPoolingBoxes, this query has no task_queue join, so the boxes of the latest
        // tasks are returned whatever their status is.
        val latestbl = jdbc!!.query(
            """
            select
                b.*,
                f1.point_id as srcpointid,
                f1.direction as srcshelfdir,
                l1.location_name as srcshelfname,
                l1.pos_x as srcshelfposx,
                l1.pos_y as srcshelfposy,
                f2.point_id as dstpointid,
                f2.direction as dstshelfdir,
                l2.location_name as dstshelfname,
                l2.pos_x as dstshelfposx,
                l2.pos_y as dstshelfposy
            from
                ioswap_box b
                join map_shelf f1 on b.srcshelfid=f1.location_id
                join map_location l1 on f1.location_id=l1.location_id
                join map_shelf f2 on b.dstshelfid=f2.location_id
                join map_location l2 on f2.location_id=l2.location_id
            where 
                b.taskid in (${latesttidlist.joinToString(",")})
            order by
                b.itemid
            """.trimIndent(), boxmapper
        )?.takeIf { it.isNotEmpty() } ?: throw RuntimeException("latestbl.isNullOrEmpty ${keystring}")

        // Each task is paired with its own boxes by taskid, and bills are sorted by ascending task
        // id, e.g. latest ids 12 and 9 give the bill for 9 first.
        return tl.map { BillInfo(it, latestbl.filter { box -> box.taskid==it.taskId }) }.sortedBy { it.taskinfo.taskId }
    }

    /**
     * Returns the generated task_id of the copied task, or null when nothing was inserted.
     */
    @Transactional(rollbackFor = [Exception::class])
    override fun genNewBill(bill: BillInfo): Long? {
        require(jdbc != null)
        val namedjdbc = NamedParameterJdbcTemplate(jdbc!!)

        val keyholder = GeneratedKeyHolder()
        // boxcount is the number of boxes in the bill, not the source task's count, and priority
        // is always set to highest.
        val source = MapSqlParameterSource(
            mapOf(
                "taskid" to bill.taskinfo.taskId,
                "boxcount" to bill.boxlist.size.toInt(),
                "priority" to TaskPriorityCode.highest.code,
            )
        )
        // Naming task_id as the generated-key column lets the keyholder return the new task's id.
        val ss = arrayOf("task_id")
        // Insert-select copies most columns from the source task row and sets status_id, robot_id,
        // creator_id and updator_id to fixed values; if taskid matches no row, nothing is
        // inserted.
        namedjdbc.update("""insert into task_queue(
    model_code
    , scene_id
    , status_id
    , robot_id
    , remark
    
    , creator_id
    , updator_id

    , priority
    , scan_on_taking
    , scan_on_putting

    , orderno
    , zoneid
    , poolid
    
    , appendflag
    , completeflag
    , versionno
    , goals
    
    , bizflag
    , boxcount
    , caller
) select
    model_code
    , scene_id
    , 1
    , 0
    , remark
    
    , 1
    , 1

    , :priority
    , scan_on_taking
    , scan_on_putting

    , orderno
    , zoneid
    , poolid
    
    , appendflag
    , completeflag
    , versionno
    , goals
    
    , bizflag
    , :boxcount
    , caller
from
    task_queue q
where
    q.task_id=:taskid""", source, keyholder, ss)
        // A null key skips the box copy and the remark update, and null is returned.
        val key = keyholder.key?.toLong()

        key?.run {
            // itemno is renumbered from 1 in boxlist order; the source-side fields come from the
            // bill's box, while the destination and other fields are copied from the stored row
            // with the same itemid.
            val parammaplist = bill.boxlist.mapIndexed { index, it ->
                mapOf(
                    "taskid" to key,
                    "srccellid" to it.srccellid,
                    "srcshelfid" to it.srcshelfid,
                    "srczoneid" to it.srczoneid,
                    "srcheight" to it.srcheight,
                    "srcalias" to it.srcalias,
                    "srcdepth" to it.srcdepth,

                    "itemno" to index + 1,
                    "itemid" to it.itemid
                )
            }
            // Runs one insert-select per box in a single batch.
            namedjdbc.batchUpdate("""insert into ioswap_box (
    taskid
    ,srccellid
    ,srcshelfid
    ,srczoneid
    ,srcheight
    ,srcalias
    ,srcdepth
    
    ,dstcellid
    ,dstshelfid
    ,dstzoneid
    ,dstheight
    ,dstalias
    
    ,boxcode
    ,itemno
    ,scansrc
    ,scandst
    ,boxcheck
    
    ,rgstaskid
    ,emptyflag
    ,boxspec
)
select
    :taskid
    ,:srccellid
    ,:srcshelfid
    ,:srczoneid
    ,:srcheight
    ,:srcalias
    ,:srcdepth
    
    ,dstcellid
    ,dstshelfid
    ,dstzoneid
    ,dstheight
    ,dstalias
    
    ,boxcode
    ,:itemno
    ,scansrc
    ,scandst
    ,boxcheck
    
    ,rgstaskid
    ,emptyflag
    ,boxspec
from
    ioswap_box b
where
    b.itemid=:itemid""", parammaplist.toTypedArray())

            // Sets the new task's remark to the fixed prefix followed by its first remark from
            // v_ioswap_remark, or to the prefix alone when the view has no row.
            jdbc!!.update("""
            UPDATE task_queue 
            SET remark = CONCAT(
                '接续运单',
                COALESCE(
                    (SELECT v.remark FROM v_ioswap_remark v WHERE v.taskid = task_queue.task_id LIMIT 1),
                    ''
                )
            )
            WHERE task_id = $key
        """.trimIndent())
        }

        return key
    }

}
