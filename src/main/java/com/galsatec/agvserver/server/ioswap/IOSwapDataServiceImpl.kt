/*
 * Reads and updates internal transfer boxes and the task_queue bills they belong to, using
 * JdbcTemplate with SQL built per call. Loading joins each box to its bill and to its source and
 * destination shelves and locations. Merging a bill, changing box status and rewriting
 * destinations each write directly to the tables. After boxes move to another bill or get new
 * destinations, the bill's remark is rebuilt from the v_ioswap_remark view. The class-level
 * transaction rolls back on any Exception.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.common.strings.DoubleExtension
import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime
import org.apache.commons.lang.StringEscapeUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

/**
 * @desc    内部物品流转数据读写
 */
@Repository
@Transactional(rollbackFor = [Exception::class])
open class IOSwapDataServiceImpl : IOSwapDataService {
    /**
     * Injected by Spring; every method requires it to be non-null before running SQL.
     */
    @Autowired
    private var jdbc :JdbcTemplate?=null
    /**
     * Maps result columns to IOSwapBox properties by name, so the aliases in loadboxlist, such as
     * srcshelfname or dstpointid, must match property names to be filled.
     */
    private val boxrowmapper = BeanPropertyRowMapper(IOSwapBox::class.java)
    /**
     * An empty boxlist loads every box of the task; otherwise each code gets one placeholder, e.g.
     * ["A","B"] gives "in (?,?)" with both codes bound in order. Rows come back sorted by itemid,
     * and the inner joins drop any box whose bill, shelf or location row is absent.
     */
    override fun loadboxlist(taskid:Long,boxlist: List<String>): List<IOSwapBox> {
        require(null != jdbc)
        val boxcond = boxlist.joinToString(",") { "?" }
        val sql = """
            select
                b.*,
                
                t.bizflag,
                t.zoneid,
                t.poolid,
                t.goals,
                t.caller,
                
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
                join task_queue t on b.taskid=t.task_id
                join map_shelf f1 on b.srcshelfid=f1.location_id
                join map_location l1 on f1.location_id=l1.location_id
                join map_shelf f2 on b.dstshelfid=f2.location_id
                join map_location l2 on f2.location_id=l2.location_id
            where 
                b.taskid=$taskid
                ${if (boxlist.isEmpty()) "" else "and b.boxcode in ($boxcond)"}
            order by 
                b.itemid
            """.trimIndent()
        val list = jdbc!!.query(sql, boxrowmapper, *boxlist.toTypedArray())
        return list
    }
    @Transactional(rollbackFor = [Exception::class])
    override fun mergeLaterBill(robotid:Long,oldbillid:Long,laterbillid:Long) : Boolean {
        require(null != jdbc) { "expecting jdbc != null" }
        val now = LocalDateTime.now().format(DateExtention.gFormat2Second)
        val sql = """
            update task_queue set 
                status_id=${TaskStatus.merged.code},
                robot_id=$robotid,
                remark=concat('合并至: $oldbillid\n', remark),
                update_time='$now'
            where 
                task_id=$laterbillid 
                and status_id in (${TaskStatus.initial.code},${TaskStatus.waiting.code}) 
        """.trimIndent()
        var billcount = jdbc!!.update(sql)
        // Any other count means the later bill was missing or already past waiting.
        if(billcount != 1) {
            return false
        }
        val sql2 = """
            update ioswap_box set taskid=$oldbillid where taskid=$laterbillid
        """.trimIndent()
        var boxcount = jdbc!!.update(sql2)
        // A later bill with no boxes reports failure after it has already been marked merged.
        if(boxcount <= 0) {
            return false
        }
        // The EXISTS guard leaves the old remark untouched when the view has no row for this bill,
        // instead of setting it to null.
        val sql3 = """
            UPDATE task_queue
            SET remark = (
                SELECT v.remark
                FROM v_ioswap_remark v
                WHERE v.taskid = $oldbillid
            )
            WHERE task_id = $oldbillid
              AND EXISTS (
                  SELECT 1
                  FROM v_ioswap_remark v
                  WHERE v.taskid = $oldbillid
              )
        """.trimIndent()
        jdbc!!.update(sql3)

        return true
    }
    /**
     * Only taken stamps taketime and only putted stamps freetime; any other status changes the
     * flag alone. Returns true only when exactly one box row matched itemid.
     */
    override fun updateBoxStatus(itemid:Long,status: IOBoxStatus): Boolean {
        require(null != jdbc) { "expecting jdbc != null" }
        val now = LocalDateTime.now().format(DateExtention.gFormat2Second)
        val sql = """
            update ioswap_box set 
                statusflag=${status.code}
                ${if(status == IOBoxStatus.taken) ",taketime='$now'" else ""}
                ${if(status == IOBoxStatus.putted) ",freetime='$now'" else ""}
            where itemid=$itemid  
        """.trimIndent()
        val rowcount = jdbc!!.update(sql)
        if(rowcount != 1){
            return false
        }
        return true
    }
    private fun escapesql(value:String) : String {
        return StringEscapeUtils.escapeSql(value)
    }
    @Transactional
    override fun updateDstCells(boxlist: List<IOSwapBox>) {
        if(boxlist.isEmpty()) {
            return
        }
        // The remark refresh below covers only the first box's task, so the list is expected to
        // hold boxes from one bill.
        val taskid = boxlist.first().taskid
        require(null != jdbc) { "expecting jdbc != null" }
        // Each column gets a CASE over itemid, e.g. items 5 and 7 give "when 5 then … when 7 then
        // …"; the WHERE limits the update to the listed ids and else keeps a column unchanged.
        val dstcellCases = boxlist.joinToString(" ") { "when ${it.itemid} then ${it.dstcellid}" }
        val dstshelfCases = boxlist.joinToString(" ") { "when ${it.itemid} then ${it.dstshelfid}" }
        val dstheightCases = boxlist.joinToString(" ") { "when ${it.itemid} then ${DoubleExtension.format(it.dstheight,3)}" }
        // Aliases are bound as parameters, one per item, in the same order as the placeholders in
        // the alias CASE.
        val dstaliasCases = boxlist.joinToString(" ") { "when ${it.itemid} then ?" }
        val dstaliasArgs = boxlist.map { "${it.dstalias}" }
        val ids = boxlist.map { it.itemid }
        val sql = """
            update ioswap_box set
                dstcellid=case itemid $dstcellCases else dstcellid end,
                dstshelfid=case itemid $dstshelfCases else dstshelfid end,
                dstheight=case itemid $dstheightCases else dstheight end,
                dstalias=case itemid $dstaliasCases else dstalias end
            where
                itemid in (${ids.joinToString(",")})
        """.trimIndent()
        jdbc!!.update(sql, *dstaliasArgs.toTypedArray())

        val sql2 = """
            UPDATE task_queue
            SET remark = (
                SELECT v.remark
                FROM v_ioswap_remark v
                WHERE v.taskid = $taskid
            )
            WHERE task_id = $taskid
              AND EXISTS (
                  SELECT 1
                  FROM v_ioswap_remark v
                  WHERE v.taskid = $taskid
              )
        """.trimIndent()
        jdbc!!.update(sql2)
    }
};
