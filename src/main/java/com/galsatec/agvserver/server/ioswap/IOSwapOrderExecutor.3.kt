package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeSelectTargetEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapQueryAdjustBillsEvent
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import com.galsatec.agvserver.server.staticrules.rules.Rule60OnlyOneTakesFlowlineInboundBill

object IOSwapOrderExecutor : Runnable {

    fun beforeSelectTargetThen_100_tryMergeInboundBills(event: IOSwapBeforeSelectTargetEvent) {
        val robot = event.robot
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        val scene = robot.scenemodel()
        val task = robot.task()
        val pos = robot.pos() ?: return
        val state = robot.robotstate()
        val rule = Rule39WaitToMergeLaterBills.cachedlist.bysceneid(scene.sceneid)
            .flatMap { it.shelflist }
            .find { it.area.covers(pos.x, pos.y) } ?: return
        val ioshelfkey = rule.key

        fun log(msg: Any?) {
            logdebug("${event.robot.robotId} tryMergeInboundBills $msg")
        }
        val controllogs = getControlLogs(robot)
        // While the clear check holds, boxes taken from or put onto this IO shelf must all be done
        // before a later bill is merged.
        if (Rule39WaitToMergeLaterBills.clearcheck(scene.info.sceneId, ioshelfkey)) {
            getBoxList(robot).forEach { box ->
                if (Rule39WaitToMergeLaterBills.isIOShelf(box.srcshelfname, ioshelfkey)) {
                    if (!controllogs.succeeded(AgvActionFlag.TakeBox, box.boxid())) {
                        log("return wait taking ${box.boxid()}")
                        return
                    }
                } else if (Rule39WaitToMergeLaterBills.isIOShelf(box.dstshelfname, ioshelfkey)) {
                    if (!controllogs.succeeded(AgvActionFlag.PutBox, box.boxid())) {
                        log("return wait putting ${box.boxid()}")
                        return
                    }
                }
            }
        }
        // Every box bound for this IO shelf must have been taken first, whatever the clear check
        // says.
        getBoxList(robot).forEach { box ->
            if (Rule39WaitToMergeLaterBills.isIOShelf(box.dstshelfname, ioshelfkey)) {
                if (!controllogs.succeeded(AgvActionFlag.TakeBox, box.boxid())) {
                    log("return outbound not yet taken: ${box.boxid()}")
                    return
                }
            }
        }

        val blacklist = getBlackInboundBills(robot).bills
        val strictflow =
            Rule60OnlyOneTakesFlowlineInboundBill.covers(scene.info.sceneId, robot.posx(), robot.posy())
        // On a strict flowline, once any bill has been blacklisted, no more merging is tried and
        // the wait for later bills is dropped.
        if (strictflow && blacklist.isNotEmpty()) {
            markofWaitingForMoreBills(robot).cancel()
            return log("return rule60.covers && blacklist.isNotEmpty")
        }

        // On a strict flowline only priority decides; otherwise the nearer bill wins when
        // priorities are equal.
        val gDefaultComparator = if (strictflow) compareBy<TaskInfo> { it.missionPriority }
        else compareBy<TaskInfo> { it.missionPriority }.thenBy { it.distance }
        val gBillComparator = rule.getBillComparator(scene, pos)
        val gUsableLayer = effectiveMaxLayer(robot)
        val gMaxBills = 24

        // At most one later bill is merged per usable layer
        for (iTryCount in 1..gUsableLayer) {
            // The 24 best bills by the default order are taken, and the rule's own comparator then
            // picks one from them.
            val newbill = TaskInfoService.filter {
                val isAM = it.isAM()
                if (!isAM) return@filter false
                // On a strict flowline, a bill with a position other than "0" is a candidate only
                // if it is on the blacklist.
                if (strictflow && it.posid != "0" && it.posid !in blacklist) return@filter false
                if (it.allowed(robot.robotId) && it.bizflag != task.bizflag) return@filter false
                (it.bizflag == ioshelfkey && !Rule39WaitToMergeLaterBills.conflict(robot, it.taskId)) &&
                    tryLaterInboundBill(robot, ioshelfkey, it)
            }.sortedWith(gDefaultComparator).take(gMaxBills)
                .minWithOrNull(gBillComparator) ?: return log("return none bills")

            // On a strict flowline, a bill from another pool or one that does not allow this robot
            // ends the merging, and the robot stops waiting for more bills.
            if (strictflow) {
                val unmachted = listOf(
                    newbill.poolid == task.poolid, newbill.allowed(robot.robotId)
                )
                if (unmachted.any { !it }) {
                    blacklist.add(newbill.taskId)
                    markofWaitingForMoreBills(robot).cancel()
                    return log("return next bill unmatched: $unmachted")
                }
            }

            val oldBoxList = getBoxList(robot)
            val newboxlist = IOSwapDataService.instance().loadboxlist(newbill.taskId)
            // A box code that is still open on the robot must not come in again through a second
            // bill, so such a bill is blacklisted and nothing more is merged this round.
            if (newboxlist.any { nb ->
                    oldBoxList.any {
                        IOBoxStatus.notdone(it.statusflag) && it.boxcode == nb.boxcode
                    }
                }) {
                blacklist.add(newbill.taskId)
                return log("return duplicated boxcode when merging ${newbill.taskId}")
            }

            // Adjust bills skip the capacity check below, so they can be merged even when every
            // usable layer is already taken.
            if (!Rule39WaitToMergeLaterBills.isAdjustBill(robot.info.sceneId, ioshelfkey, newbill.bizflag)) {
                // Layers left after the stacked boxes and the boxes still to be taken
                val stackBoxCount = state.stacklist().count { !it.isBlank() }
                val untakeBoxCount = oldBoxList.count { !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid()) }
                // Example: 6 usable layers, 2 boxes already stacked and 1 box not yet taken leave
                // 3 layers for the new bill.
                val maxTakableSize = gUsableLayer - stackBoxCount - untakeBoxCount
                log("max=${robot.info.maxLayer} usable=$gUsableLayer stack=$stackBoxCount untake=$untakeBoxCount")
                if (maxTakableSize <= 0) return log("return not takable")
                // Boxes that are already being adjusted need no new layer, so they are left out of
                // the count.
                val newboxcount = newboxlist
                    .count { !Rule39WaitToMergeLaterBills.isAdjustingBox(robot, it) }
                if (newboxcount > maxTakableSize)
                    return log("return overflow: ${newbill.taskId}($newboxcount > $maxTakableSize)")
            }

            try {
                val isok = IOSwapDataService.instance().mergeLaterBill(robot.robotId, task.taskId, newbill.taskId)
                if (!isok) return log("WARNING failed IOSwapDataService.mergeLaterBill ${newbill.taskId}")
                // The position is cleared in memory, so the merged bill no longer shows as waiting
                // at its old place.
                TaskInfoService.updateinmem(newbill.taskId) { it.posid = "" }
                toAppendNewBoxList(robot, newboxlist)
                log("ok merged ${newbill.taskId}")
                // Cancelling the event stops target selection for this round, and the wait step at
                // order 110 returns early.
                event.cancelled = true
                markofWaitingForMoreBills(robot).resetUpdateTime()
            } catch (e: Throwable) {
                // A failure while merging ends the loop with a log entry and is not passed on to
                // the caller.
                return log("WARNING ${e.stackTraceToString()}")
            }
        }
    }

    /**
     * Returns true for an adjust bill, or for an inbound bill that fits the robot's current
     * bizflag on this IO shelf.
     */
    fun tryLaterInboundBill(robot: SmartAgv2403, ioshelfkey: String, bill: TaskInfo): Boolean {
        fun log(msg: Any?) {
            logdebug("${robot.robotId} tryLaterInboundBill $msg")
        }
        if (Rule39WaitToMergeLaterBills.isAdjustBill(robot.info.sceneId, ioshelfkey, bill.bizflag)) {
            log("bill ${bill.taskId} adjusting")
            return true
        }
        if (Rule39WaitToMergeLaterBills.isInboundBill(
                robot.info.sceneId, ioshelfkey, robot.task().bizflag, bill.bizflag
            )
        ) {
            log("bill ${bill.taskId} inbound")
            return true
        }
        return false
    }

    fun beforeQueryAdjustBillsThen_100_tryQueryAdjustBills(event: IOSwapQueryAdjustBillsEvent) {
        val robot = event.robot
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        fun log(msg: Any?) {
            logdebug("${event.robot.robotId} tryQueryAdjustBills $msg")
        }
        val task = robot.task()
        val ioshelf = Rule39WaitToMergeLaterBills.getIOShelf(robot) ?: return log("return !getIOShelf")
        val newbill = TaskInfoService.filter {
            // Only adjust bills on the same IO shelf, with at least the current priority and
            // within pick distance of the robot, are considered.
            it.isAdjust() && it.missionPriority >= task.missionPriority && it.bizflag == ioshelf &&
                robot.pos()?.isPickDist(it.posx, it.posy) == true
        }.minWithOrNull(compareBy<TaskInfo> { it.missionPriority }.thenBy { it.distance })
            ?: return
        val newboxlist = IOSwapDataService.instance().loadboxlist(newbill.taskId)
        try {
            val isok = IOSwapDataService.instance().mergeLaterBill(robot.robotId, task.taskId, newbill.taskId)
            if (!isok) return log("WARNING failed IOSwapDataService.mergeLaterBill ${newbill.taskId}")
            TaskInfoService.updateinmem(newbill.taskId) { it.posid = "" }
            toAppendNewBoxList(robot, newboxlist)
            log("ok merged ${newbill.taskId}")
            event.hit = true
        } catch (e: Throwable) {
            return log("WARNING ${e.stackTraceToString()}")
        }
    }

    fun beforeSelectTargetThen_110_tryWaitForMoreBills(event: IOSwapBeforeSelectTargetEvent) {
        // A merge at order 100 has already cancelled selection, so there is nothing to wait for.
        if (event.cancelled) return
        val robot = event.robot
        val scene = robot.scenemodel()
        fun log(msg: Any?) {
            logdebug("${event.robot.robotId} waitForMoreBills $msg")
        }
        if (!Rule39WaitToMergeLaterBills.atIOArea(robot)) return log("return !rule39.atIOArea")
        val nextaction = event.action ?: return log("return next action null")
        val workingpoint = when (nextaction.opflag) {
            // Taking or putting at the IO shelf itself is never held back.
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.ioswapputting -> return log("return ${nextaction.opflag}")
            IOSwapOPFlag.takinginside -> scene.pointOf(nextaction.box.srcpointid)
            IOSwapOPFlag.puttinginside -> scene.pointOf(nextaction.box.dstpointid)
            else -> return log("WARNING opflag=unknown")
        }
        // When the next working point is itself inside the IO area, the robot goes on without
        // waiting.
        if (workingpoint != null && Rule39WaitToMergeLaterBills.atIOArea(
                scene.info.sceneId, workingpoint.x, workingpoint.y
            )
        ) return log("return workingpoint.atIOArea")
        // Selection is held back only while the robot is still waiting for more bills.
        event.cancelled = isWaitingForMoreLDBills(robot)
        if (event.cancelled) log("cancelled")
    }
}
