package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.model.ControlLogs
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone
import com.galsatec.agvserver.server.zonegroup.IZoneGroupDataService

// Picks the next inbound or outbound swap action for a robot, and checks
// whether a single box can still be taken out or put in.
object IOSwapOrderExecutor : Runnable {
    fun nextIOSwapAction(robot: SmartAgv2403, boxlist: List<IOSwapBox>): IOSwapAction? {

        val controllogs = getControlLogs(robot)
        val notifylogs = getIONotifyLogs(robot)
        val task = robot.task()
        // A task without a positive zone id can match no box zone, so no action is chosen.
        if( task.zoneid <= 0 ) {
            nextIOSwapAction_log(robot, "return task.zoneid <= 0")
            return null
        }
        val zonegroup = IZoneGroupDataService.instance().get(task.zoneid)
        val ioshelfkey = zonegroup?.cellkey

        // Boxes being adjusted are handled before the position check and sorting, and for each
        // such box putting is tried before taking.
        val adjustlist = boxlist.filter { Rule39WaitToMergeLaterBills.isAdjustingBox(robot,it) }
        adjustlist.forEach {
            if( true == this.swapputting(robot,task,it,notifylogs,controllogs)) {
                val a = IOSwapAction(it, IOSwapOPFlag.ioswapputting)
                nextIOSwapAction_log(robot, "adjust.ioswapputting ${a.box} at ${a.box.dstalias}")
                return a
            } else if( true == this.swaptaking(robot,task,it,notifylogs,controllogs)) {
                val a = IOSwapAction(it, IOSwapOPFlag.ioswaptaking)
                nextIOSwapAction_log(robot, "adjust.ioswaptaking ${a.box} at ${a.box.srcalias}")
                return a
            }
        }

        val normallist = boxlist.filter{!Rule39WaitToMergeLaterBills.isAdjustingBox(robot,it)}
            .sortedWith(IOSwapActionSortedByComparator())

        val pos = robot.pos()
        if( pos == null ) {
            nextIOSwapAction_log(robot,"return pos is null")
            return null
        }
        val scene = robot.scenemodel()
        val stacklist = robot.robotstate().stacklist()

        // The stack counts as full only when it has slots and every slot holds a box code; an
        // empty stack list is never full.
        val isStackFull = stacklist.isNotEmpty() && stacklist.all{!it.isNullOrBlank()}
        var isTakingFirst =
            Rule39WaitToMergeLaterBills.isTakingFirst(scene.info.sceneId,ioshelfkey)
        var isPuttingFirst =
            Rule39WaitToMergeLaterBills.isPuttingFirst(scene.info.sceneId,ioshelfkey)
        // Taking first cannot be honoured with no empty slot, so the flag is dropped and putting
        // is allowed to go ahead.
        if( isTakingFirst && isStackFull ) {
            isTakingFirst = false
            nextIOSwapAction_log(robot,"WARNING taking first but stack full")
        }
        val sortrule = Rule56SortPuttingOrderAtIOZone.cachedlist.bysceneid(scene.info.sceneId)
            .firstOrNull{it.zone.covers(pos.x,pos.y)}?: gDefaultSortRule
        nextIOSwapAction_log(robot,"sortrule=${sortrule}")

        // With a full stack, only the box in the first slot is a putting candidate; if no box in
        // the list matches that code, nothing is put here.
        var puttinglist = if( isStackFull) {
            val first = normallist.firstOrNull{it.boxcode == stacklist.firstOrNull()}
            if( first != null ) { listOf(first) } else { emptyList() }
        } else {
            sortPuttingBoxList(scene,pos!!,normallist, sortrule!!)
        }

        // Unless putting is preferred, any box still waiting to be taken clears the putting list,
        // so taking wins on a stack with free slots.
        if( false == isStackFull && false == isPuttingFirst && normallist.any{this.swaptaking(robot,task,it,notifylogs,controllogs)})
        {   //不是放货优先，且有取货任务
            puttinglist = emptyList()
        }
        if(puttinglist.isNotEmpty()) {
            nextIOSwapAction_log(robot,"puttinglist=${puttinglist.map{it.boxid()}}"
                + " stackfull=${isStackFull} puttingfirst=${isPuttingFirst}")
            if( isStackFull ) { //只放第一条
                val first = puttinglist.first()
                val a = IOSwapAction(first, IOSwapOPFlag.ioswapputting)
                nextIOSwapAction_log(robot, "1624 stack-full.ioswapputting ${a.box} at ${a.box.dstalias}")
                return a
            }

            for (it in puttinglist) {
                if (true == this.swapputting(robot,task,it,notifylogs,controllogs)) {
                    val a = IOSwapAction(it, IOSwapOPFlag.ioswapputting)
                    nextIOSwapAction_log(robot, "1631 first.ioswapputting ${a.box} at ${a.box.dstalias}")
                    return a
                }
            }
        }

        // Empty slots are entries that are null or blank; each one allows one more box to be
        // taken.
        val emptycnt = stacklist.count{it.isNullOrBlank()}
        val canTakingCargo = emptycnt > 0
        // 只有在有空堆栈的情况下，才能取货
        if( canTakingCargo) {
            val readylist = normallist.filter{this.swaptaking(robot,task,it,notifylogs,controllogs)}
            // Among the boxes waiting to be taken, one whose source is already ready is chosen
            // ahead of the sorted order.
            val ready = readylist.firstOrNull{this.isReadyIOTaking(robot,it)}
            if( ready != null ) {
                val a = IOSwapAction(ready, IOSwapOPFlag.ioswaptaking)
                nextIOSwapAction_log(robot, "1642 readyfirst.ioswaptaking ${a.box} at ${a.box.srcalias}")
                return a
            }
        }
        //先放下托盘货物再去拿新货
        val boxOnLift = stacklist.first()
        // A box already on the lift is put down before any new box is taken.
        if (boxOnLift.isNotBlank()) {
            val it = normallist.firstOrNull{it.boxcode == boxOnLift}
            if( it != null && true == this.swapputting(robot,task,it,notifylogs,controllogs)) {
                val a = IOSwapAction(it, IOSwapOPFlag.ioswapputting)
                nextIOSwapAction_log(robot, "1654 boxOnLift.ioswapputting ${a.box.boxid()} at ${a.box.dstalias}")
                return a
            }
        }

        // Putting outranks taking only when a slot is free, taking is not preferred, and at least
        // one box is still waiting to be put.
        val arePuttingTasksHigherPriorityThanTakingTasks =
            canTakingCargo && false == isTakingFirst
                    && normallist.any{ this.swapputting(robot,task,it,notifylogs,controllogs) }
        if( canTakingCargo && false == arePuttingTasksHigherPriorityThanTakingTasks )
        {
            val takinglist = sortTakingBoxList(scene,pos!!,normallist,sortrule)
            nextIOSwapAction_log(robot,"takinglist=${takinglist.map{it.boxid()}}"
                + " stackfull=${isStackFull} puttingfirst=${isPuttingFirst}")
            for( it in takinglist) {
                if( true == this.swaptaking(robot,task,it,notifylogs,controllogs)) {
                    val a = IOSwapAction(it, IOSwapOPFlag.ioswaptaking)
                    nextIOSwapAction_log(robot, "1666 first.ioswaptaking ${a.box.boxid()} at ${a.box.srcalias}")
                    return a
                }
            }
        }
        //默认执行逻辑
        for( it in normallist ) {
            if( true == this.swapputting(robot,task,it,notifylogs,controllogs)) {
                val a = IOSwapAction(it, IOSwapOPFlag.ioswapputting)
                nextIOSwapAction_log(robot, "1674 normal.ioswapputting ${a.box.boxid()} at ${a.box.dstalias}")
                return a
            }
            if( canTakingCargo && true == this.swaptaking(robot,task,it,notifylogs,controllogs)
            ) {
                val a = IOSwapAction(it, IOSwapOPFlag.ioswaptaking)
                nextIOSwapAction_log(robot, "1679 normal.ioswaptaking ${a.box.boxid()} at ${a.box.srcalias}")
                return a
            }
        }
        nextIOSwapAction_log(robot,"return default null")
        return null
    }

    fun swaptaking(robot:SmartAgv2403,task:TaskInfo,box: IOSwapBox,
        notifylogs: IORequestMap,
        controllogs: ControlLogs): Boolean {
        // Taking applies only to boxes whose source zone is the task zone.
        if (box.srczoneid != task.zoneid) {
            swaptaking_log(robot,"false: box.srczoneid != task.zoneid, ${box.srczoneid}:${task.zoneid}")
            return false
        }

        //如果有库内，再检查notifylogs
        //如果没有库内，只检查controllogs
        if (this.hasInterServer(robot, box.srccellid, box.srcalias)) //有库内程序
        {
            // True means the inside-program request for this box has not yet succeeded, so taking
            // is still pending.
            val notified = !notifylogs.succeeded(box.boxid(), IOSwapOPFlag.ioswaptaking,IOSwapOPFlag.takinginside)
            swaptaking_log(robot,"notified=${notified}")
            return notified
        } else {
            // True means no successful TakeBox is logged for this box yet.
            val taken = !controllogs.succeeded(AgvActionFlag.TakeBox ,box.boxid())
            swaptaking_log(robot,"taken=${taken}")
            return taken
        }
    }
    fun swapputting(robot:SmartAgv2403,task:TaskInfo,box: IOSwapBox,
        notifylogs: IORequestMap,
        controllogs: ControlLogs): Boolean {
        // Putting applies only to boxes whose destination zone is the task zone.
        if (box.dstzoneid != task.zoneid) {
            swapputting_log(robot,"false: ${box.boxid()}.dstzoneid != task.zoneid, ${box.dstzoneid}:${task.zoneid}")
            return false
        }
        // A box can only be put after it has been taken, whichever log decides the putting step.
        if (false == this.hastaken(robot,box)) {
            swapputting_log(robot, "false: not taken ${box.boxid()}")
            return false
        }

        //如果有库内，再检查notifylogs
        //如果没有库内，只检查controllogs

        if (this.hasInterServer(robot, box.dstcellid, box.dstalias)) //有库内程序
        {
            // True means the putting request to the inside program has not yet succeeded.
            val notified = !notifylogs.succeeded(box.boxid(), IOSwapOPFlag.ioswapputting,IOSwapOPFlag.puttinginside)
            swapputting_log(robot,"box=${box.boxid()} notified=${notified}")
            return notified
        } else {
            val putted = !controllogs.succeeded(AgvActionFlag.PutBox,box.boxid())
            swapputting_log(robot,"box=${box.boxid()} putted=${putted}")
            return putted
        }
    }


}
