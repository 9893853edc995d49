/*
 * A per-scene rule that restricts which robots may receive tasks whose bizflag matches a
 * configured item, by editing the candidate task list before it is filtered further. A registered
 * Runnable hooks two event-bus events (task list 2 at priority 2.0, task list 1 at priority 1.0)
 * and passes each event to every cached rule instance for the robot's scene. Both handlers drop
 * all governed tasks when the first governed task's allowlist excludes the robot or its denylist
 * names it. The list-2 handler also asks, for each remaining task, whether any other robot in the
 * scene blocks it by standing in the zone, heading into it, or still holding unfinished boxes.
 * Every decision is written to the robot's Influx log.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList1Event
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList2Event
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.strings.DoubleExtension.format
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Rule60: 只允许一个构件车线进出
 * 示例：
 * array("rule_index"=>60,"params"=>array(
 * array("bizflag"=>1,"outflag"=>2,"zone"=>["x1"=>7.4,"y1"=>104,"x2"=>166.3,"y2"=>110];
 */

class Rule60OnlyOneTakesFlowlineInboundBill :IHavingRuleinfo{

    /**
     * One configured entry: bizflag selects the tasks it governs, outflag is the friend-task flag
     * treated as outbound, and zone is the rectangle a friend must not occupy or target.
     */
    data class RuleItem(
        var bizflag:Int=0,
        var outflag:Int = 0,
        var zone:Rect2D = Rect2D.emptyRect2D
    )

    override var ruleinfo: MapRules? = null
    /**
     * When this list is empty, bizset is empty too, so neither handler removes anything and
     * anyFriendBlocks returns 0.
     */
    var items : List<RuleItem> = emptyList()

    companion object {
        // Rule instances are cached under the "rule60" name and looked up by scene id.
        val cachedlist = CachedRuleList("rule60",Rule60OnlyOneTakesFlowlineInboundBill::class.java)

        /**
         * true if any of rule60 covers the point
         */
        fun covers(sceneid : Long,x:Double,y:Double) : Boolean {
            // Combines the items of all cached rules for the scene, so a scene with no rule60
            // entries yields false.
            return cachedlist.bysceneid(sceneid).flatMap { it.items }.any {
                it.zone.covers(x, y)
            }
        }
        val register: Runnable = object : Runnable {
            // 只注册一次
            private val runflag = AtomicBoolean(false)

            override fun run() {
                // The compareAndSet makes repeated run calls register the hooks only once;
                // otherwise every call would add another pair of hooks, and each event would be
                // handled several times.
                if (!runflag.compareAndSet(false, true))
                    return
                //修改 任务列表 B2
                EventBusService.hook(BeforeFilteringTaskList2Event::class,2.0) {e->
                    for (r in cachedlist.bysceneid(e.robot.info.sceneId)){
                        r.onTaskList2Event(e)
                    }
                }
                //修改 前端 返回的 任务列表 B1
                EventBusService.hook(BeforeFilteringTaskList1Event::class,1.0) {e->
                    for (r in cachedlist.bysceneid(e.robot.info.sceneId)){
                        r.onTaskList1Event(e)
                    }
                }
            }
        }
    }

    fun log(robotid : Long,method: String,msg:Any?){
        InfluxLogger.log(InfluxTable.robot,robotid,javaClass.simpleName,method,msg)
    }

    private fun onTaskList1Log(e : BeforeFilteringTaskList1Event,msg:Any?) = log(e.robot.robotId,
        "onTaskList1", msg)
    /**
     * 按首个进车任务的 allowlist/denylist 过滤进车任务
     */
    fun onTaskList1Event(e : BeforeFilteringTaskList1Event){
        val robot = e.robot
        // The set of governed flags; for example, items with bizflag 1 and 3 give {1,3}.
        val bizset = items.map { it.bizflag }.toSet()

        //有进车任务
        e.billlist.firstOrNull { it.bizflag in bizset }?.let { bill ->
            val al = bill.allowlist()
            // An empty allowlist admits every robot; the denylist is only consulted when the
            // allowlist check passes.
            if (al.isNotEmpty() && robot.robotId !in al){
                e.billlist = e.billlist.filter { it.bizflag !in bizset }
                onTaskList1Log(e,"return first bill.allowlist=$al")
                return
            }
            val dl = bill.denylist()
            if (dl.isNotEmpty() && robot.robotId in dl) {
                e.billlist = e.billlist.filter { it.bizflag !in bizset }
                onTaskList1Log(e,"return first bill.denylist=$dl")
                return
            }
        }
    }

    /**
     * 按 allowlist/denylist 过滤进车任务，并去掉被其他车阻挡的任务
     */
    fun onTaskList2Event(e : BeforeFilteringTaskList2Event){
        val bl = e.billlist.map { "T${it.taskId}-B${it.bizflag}" }
        onTaskList2Log(e,"bl=$bl")
        val robot = e.robot
        val bizset = items.map { it.bizflag }.toSet()

        val fl = RobotLsmService.friendsof(robot.info.sceneId,robot.robotId)
        // With no friends, the method returns before the allowlist/denylist check, so the list is
        // left unchanged.
        if (fl.isEmpty()){
            onTaskList2Log(e,"return fl.isEmpty")
            return
        }

        val fdesc = fl.map {
            "${it.robotId}@(${it.posx().format(1)},${it.posy().format(1)})"
        }
        onTaskList2Log(e,"fl=$fdesc")
        //有进车任务
        e.billlist.firstOrNull { it.bizflag in bizset }?.let { bill ->
            val al = bill.allowlist()
            if (al.isNotEmpty() && robot.robotId !in al){
                e.billlist = e.billlist.filter { it.bizflag !in bizset }
                onTaskList2Log(e,"return first bill.allowlist=$al")
            } else {
                val dl = bill.denylist()
                if (dl.isNotEmpty() && robot.robotId in dl) {
                    e.billlist = e.billlist.filter { it.bizflag !in bizset }
                    onTaskList2Log(e,"return first bill.denylist=$dl")
                }
            }
        }

        // anyFriendBlocks returns the blocking friend's robot id or 0, so only tasks with a result
        // of 0 or less are kept; tasks with ungoverned flags get 0 and stay.
        e.billlist = e.billlist.filter { anyFriendBlocks(robot.robotId,fl,it) <= 0 }

    }

    private fun onTaskList2Log(e : BeforeFilteringTaskList2Event,msg:Any?) = log(e.robot.robotId,
        "onTaskList2",msg)

    /**
     * True when some box with the inbound flag is not yet reported as taken for this friend.
     */
    fun anyInboundNotTaken(friend: SmartAgv2403,bl:List<IOSwapBox>, inbound_flag : Int) : Boolean {
        return bl.any { it.bizflag == inbound_flag && !IOSwapOrderExecutor.hastaken(friend,it) }
    }
    fun anyOutboundNotPutted(friend: SmartAgv2403,bl:List<IOSwapBox>, outbound_flag : Int) : Boolean {
        return bl.any { it.bizflag == outbound_flag && !IOSwapOrderExecutor.hasputted(friend,it) }
    }
    private fun isFriendBlocksLog(robotid : Long,task: TaskInfo,friend: SmartAgv2403,msg:Any?) = log(robotid,"isFriendBlocks task=${task.taskId} friend=${friend.robotId}",msg)
    fun isFriendBlocks(robotid: Long,task:TaskInfo,friend: SmartAgv2403,rule : RuleItem) : Boolean{

        val fx = friend.posx()
        val fy = friend.posy()
        // Checks run in order: current position, then destinations, then pending boxes, and the
        // first hit returns true.
        if (rule.zone.covers(friend.posx(), friend.posy())) {
            isFriendBlocksLog(robotid,task,friend,"pos conflict: ${fx.format(1)},${fy.format(1)}")
            return true
        }
        val ft = friend.task()
        // An idle friend can only block by standing inside the zone.
        if (ft.isnotempty()) {
            // listOfNotNull drops a missing destPoint or bizgoal, so only the points that are
            // present are tested.
            listOfNotNull(friend.destPoint(),friend.bizgoal()).any { rule.zone.covers(it.x,it.y) }.run {
                if(this){
                    isFriendBlocksLog(robotid,task,friend,"dst conflict")
                    return true
                }
            }
            val bl = IOSwapOrderExecutor.getBoxList(friend)
            // If bizflag equals outflag, both the inbound and outbound checks run on the same box
            // list.
            if (ft.bizflag == rule.bizflag) {
                val inboundDesc = bl.map { "${it.boxcode}:${it.statusflag}" }
                isFriendBlocksLog(robotid,task,friend,"friend=${friend.robotId} inbound.bl=$inboundDesc")
                if (anyInboundNotTaken(friend,bl,rule.bizflag)) {
                    isFriendBlocksLog(robotid,task,friend,"more inbound")
                    return true
                }
            }
            if (ft.bizflag == rule.outflag) {
                val outboundDesc = bl.map { "${it.boxcode}:${it.statusflag}" }
                isFriendBlocksLog(robotid,task,friend,"friend=${friend.robotId} outbound.bl=$outboundDesc")
                if (anyOutboundNotPutted(friend,bl,rule.outflag)) {
                    isFriendBlocksLog(robotid,task,friend,"more outbound")
                    return true
                }
            }
        }
        isFriendBlocksLog(robotid,task,friend,"none conflict")
        return false
    }

    private fun anyFriendBlocksLog(robotid: Long,task: TaskInfo,msg: Any?) = log(robotid,"anyFriendBlocks task=${task.taskId}",msg)
    fun anyFriendBlocks(robotid:Long,fl:List<SmartAgv2403>,task: TaskInfo) : Long {

        // An empty task is never blocked.
        if (task.isempty()) {
            anyFriendBlocksLog(robotid,task,"false: task is empty")
            return 0
        }
        // Only entries matching the task's bizflag apply, and several such entries are tried in
        // list order.
        val rl = items.filter { it.bizflag == task.bizflag }
        if (rl.isEmpty()) {
            anyFriendBlocksLog(robotid,task,"false: none rules for biz ${task.bizflag}")
            return 0
        }
        for(r in rl){
            // find stops at the first blocking friend, so later friends are neither evaluated nor
            // logged for this entry.
            val hit = fl.find { isFriendBlocks(robotid,task,it,r) }
            if (hit != null){
                anyFriendBlocksLog(robotid,task,"true: hit=${hit.robotId}")
                // The id of the blocking friend is returned instead of a boolean, so the log and
                // the caller can see which robot blocked the task.
                return hit.robotId
            }
        }

        anyFriendBlocksLog(robotid,task,"false: none hit")
        return 0
    }

}
