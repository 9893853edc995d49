package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.alertcenter.planning.IBOXDeliveryTimeoutEvent
import com.galsatec.agvserver.server.angleadjust.QueryAngleAdjustEvent
import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.IOServerProto
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeNotifyWCSTakenEvent
import com.galsatec.agvserver.server.event.BeforeTakingBoxEvent
import com.galsatec.agvserver.server.ibox.IBOXApiConfig
import com.galsatec.agvserver.server.ibox.NotifyTakingDoneEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeTakingEvent
import com.galsatec.agvserver.server.projectsetting.boxcheck.ProjectBoxcheckService
import com.galsatec.agvserver.server.projectsetting.scanmode.ProjectScanModeService
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import com.galsatec.common.Helpers
import java.time.Duration

object IOSwapOrderExecutor : Runnable {

    private val keyofionotifylogs : String

    fun afterdispatchthen_410_tryTakingBox(robot : SmartAgv2403){
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        if (robot.notreadyforlift(TaskModelCode.ioswap)) return
        val nextaction = getWorkingTarget(robot)
        if (nextaction == null) {
            afterdispatchthen410TryTakingBoxLog(robot , "return action null")
            return}
        when(nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {

            } else -> {
                afterdispatchthen410TryTakingBoxLog(robot ,"return not taking" )
                return}
        }
        val scene = robot.scenemodel()
        val state = robot.robotstate()

        val stackboxlist = BoxCodeList.ofstring(state.stackingState)
        val boxcode = nextaction.box.boxcode
        if (boxcode == null) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return box code null" )
            return
        }
       // The box is already on the robot's stack, so the take counts as done and is marked
       // succeeded instead of being sent again.
       if (stackboxlist.any { it == boxcode }) {
           getControlLogs(robot).succeed(AgvActionFlag.TakeBox, nextaction.box.boxid())
           afterdispatchthen410TryTakingBoxLog(robot ,"return stacklist.contains ${boxcode}" )
           return}
        // A non-empty first stack slot blocks any new take until it is cleared.
        if (stackboxlist.isNotEmpty() && stackboxlist.first().isNotEmpty()){
            afterdispatchthen410TryTakingBoxLog(robot ,"return stackingBoxList.first.isNotEmpty" )
            return
        }

        if (isVirtualShelf(scene ,nextaction.box.srcshelfid)){
            afterdispatchthen410TryTakingBoxLog(robot, "return virtual shelf")
            return}

        val pos = robot.pos()
        if (pos == null) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return pos null" )
            return
        }
        val op_point = scene.pointOf(nextaction.box.srcpointid)
        if (op_point == null){
            afterdispatchthen410TryTakingBoxLog(robot ,"return op point null" )
            return
        }
        if (pos.pointId != op_point.pointId) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return pos != dst" )
            return
        }

        val e = QueryAngleAdjustEvent(robot ,op_point)
        EventBusService.raise(e)
        if (e.cancelled) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return QueryAngleAdjustEvent.cancelled" )
            return}

       //取内深库位时，外深库位上未取走的箱子须先取
        if (nextaction.box.srcdepth == DualDepthFlag.Inner.code){
            val controllogs = getControlLogs(robot)
            val box = getBoxList(robot).firstOrNull {
                isOuterWhenTakingInner(it , nextaction.box)
                        && !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())
            }
            if (box != null){
                afterdispatchthen410TryTakingBoxLog(robot ,"return outer=${box.boxid()}" )
                return
            }
        }
        // Works on a copy so that redirecting the taking cell below (cc.set) never changes the
        // shared scene cell; the box record is updated separately through setSrcCell.
        val cc = cellof(robot.robotId, scene, nextaction.box.srccellid , nextaction.box.srcalias)?.copy()
        if (cc == null) {
            afterdispatchthen410TryTakingBoxLog(robot ,"WARNING src cell not found: ${nextaction.box.srccellid}/${nextaction.box.srcalias}" )
            return
        }
        val cellname = cc.cellname
        if (cellname == null) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return srccell.cellname null" )
            return}
        val ioserver = getioserver(robot.robotId, cc.ioserverid)
        if (ioserver == null) {
            afterdispatchthen410TryTakingBoxLog(robot ,"return none inter server for ${cc.cellname}/${cc.aliasname}")
        } else {
            //如需请求出库，等待请求成功
            val proto = IOServerProto.of(ioserver.proto)
            val requestlogs = getiorequestlogs(robot)
            if (Helpers.isTrue(proto?.requestDeliver) || Helpers.isTrue(proto?.requestDeliver)) {
                // Taking waits until the deliver request for this op flag and box has succeeded
                // within the server's retryseconds window; until then only the timeout alert is
                // checked.
                if (!requestlogs.succeeded(nextaction.opflag, nextaction.box.boxid(), Duration.ofSeconds(ioserver.retryseconds))) {
                    tryRaiseReadyTimeout(robot, boxcode)
                    afterdispatchthen410TryTakingBoxLog(robot,"return requesting ioswaptaking cell=${cellname} box=${nextaction.box.boxid()}")
                    return
                }
            }
            if (proto != null && proto.waitOutboundReady) {

                //检查是否可以取货
               val readyflag = when{
                   // Without per-cell readiness the IO server reports which cell holds the box; a
                   // null name means not ready yet.
                   !proto.ioReadyByCell -> {
                       //查询托盘所在库位，必要时改写源库位
                       val finalCellName = IOCellStatusServiceV2.isReadyTakingBoxV2(boxcode, ioserver.retryseconds)
                       if (finalCellName == null) false else {
                           val finalcell = scene.cellof(finalCellName)
                           if (finalcell == null) {
                               afterdispatchthen410TryTakingBoxLog(robot,"WARNING final cell not found $finalCellName")
                               false
                           } else {
                               // When the box turns up in a different cell than planned, both the
                               // command coordinates and the box's source cell move to that cell,
                               // so the later notify step resolves the same cell.
                               if (finalcell.cellid != cc.cellid){
                                   cc.set(finalcell)
                                   nextaction.box.setSrcCell(finalcell)
                                   afterdispatchthen410TryTakingBoxLog(robot,"finalcell=${finalCellName}")
                               }
                               true
                           }
                       }
                   } else -> {
                       //细化到库位模式
                       IOCellStatusServiceV2.isReadyTakingCell(cc.aliasname)
                   }
               }
                if (!readyflag) {
                    tryRaiseReadyTimeout(robot, boxcode)
                    afterdispatchthen410TryTakingBoxLog(robot,"return not ready taking cell=${cellname} box=${nextaction.box.boxcode}")
                    return
                }
                // Raised with the flag true once the box is ready, and the ready time is reset so
                // the timeout alert in tryRaiseReadyTimeout counts from now.
                EventBusService.raise(IBOXDeliveryTimeoutEvent(robot.robotId ,nextaction.box.taskid , boxcode ,true , boxcode))
                setLastReadyTime(robot, Helpers.now())
            }
        }

        // Listeners get the full box list and may cancel the take before any command is built.
        val okevt =  IOSwapBeforeTakingEvent(robot ,getBoxList(robot), nextaction.box)
        EventBusService.raise(okevt)
        if (okevt.cancelled) {
            afterdispatchthen410TryTakingBoxLog(robot,"return IOSwapBeforeTakingEvent.cancelled box=${nextaction.box.boxid()}" )
            return
        }

        //通知取货
        val cmd = TakeBoxCmd(cc.posx , cc.posy ,cc.height , cc.direction
            , boxcode
            , ProjectBoxcheckService.getCheckingMode(scene.sceneid , nextaction.box.srcalias ,nextaction.box.boxcode)
            , ProjectScanModeService.getTakingMode(scene.sceneid ,nextaction.box.srcalias )
            ,robot_no = robot.inccmdno())
        afterdispatchthen410TryTakingBoxLog(robot, "cmd=${cmd}")
        // The TakeBox entry is stored before the rule event and the send, so step 420 and the
        // stack check at the top can match the command to this box id.
        getControlLogs(robot).put(AgvActionFlag.TakeBox, nextaction.box.boxid(), cmd)
        val x = BeforeTakingBoxEvent(robot ,robot.taskid(),nextaction.box.itemid, boxcode, cc.cellid , cmd)
        EventBusService.raise(x)
        // The TakeBox entry stays recorded even when a rule cancels here, and the command is then
        // not sent.
        if (x.cancelled) {
            afterdispatchthen410TryTakingBoxLog(robot ,"CANCELED by rule106 or other rules" )
            return}

        robot.toSendRcsCmd(cmd)
        // In the IO area the wait-for-more-bills mark is refreshed on each sent take.
        if(Rule39WaitToMergeLaterBills.atIOArea(robot)){
            markofWaitingForMoreBills(robot).resetUpdateTime()
        }
    }

    /**
     * Raises the delivery timeout alert (flag false) once IBOX_READY_TIMEOUT_MILLIS has passed
     * since the last ready time; it fires again on every call after that until the box becomes
     * ready.
     */
    fun tryRaiseReadyTimeout(robot : SmartAgv2403, boxcode:String){
        val lastreadytime = getLastReadyTime(robot)
        if (Helpers.now() - lastreadytime>= IBOX_READY_TIMEOUT_MILLIS) EventBusService.raise(IBOXDeliveryTimeoutEvent(robot.robotId ,robot.taskid() ,boxcode ,false ,boxcode))
    }

    /**
     * Notify logs belong to one task: when the robot's task id differs from the stored one, the
     * map takes the new id and is cleared, so a new task never sees old notify results.
     */
    fun getIONotifyLogs(robot : SmartAgv2403) : IORequestMap {
        val it = robot.require(keyofionotifylogs) { IORequestMap(robot.taskid()) }
        if (it.taskid != robot.taskid()) {
            it.taskid = robot.taskid()
            it.clear()
        }
        return it
    }

    /**
     * Notifies the IO server after a take. It runs only once the box is seen on the stack and the
     * TakeBox entry has succeeded.
     */
    fun afterdispatchthen_420_tryNotifyAfterTaking(robot : SmartAgv2403){
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        val nextaction = getWorkingTarget(robot)
        if (nextaction == null) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return action null")
            return
        }
        val boxcode = nextaction.box.boxcode
        if (boxcode == null) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return boxcode null")
            return
        }
        when(nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {

            } else -> {
                afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return not taking" )
                return
            }
        }
        val scene = robot.scenemodel()
        val state = robot.robotstate()
        if (state == null) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return state null")
            return
        }
        val stackingboxlist = BoxCodeList.ofstring(state.stackingState)
        // A box not yet on the stack means the take is still running.
        if (stackingboxlist.none { it == nextaction.box.boxcode }) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return box not in stack")
            return
        }


        val evt = BeforeNotifyWCSTakenEvent(robot.robotId ,robot.taskid() ,nextaction.box.itemid ,boxcode, nextaction.box.srccellid ,false)
        EventBusService.raise(evt)
        if (evt.cancelled) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return BeforeNotifyWCSTakenEvent.cancelled ${nextaction.box.boxid()}")
            return
        }

        val controllogs = getControlLogs(robot)
        if (!controllogs.succeeded(AgvActionFlag.TakeBox, nextaction.box.boxid())) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"return waiting takebox ${boxcode}")
            return
        }
        // The box status is written as taken only once; the local field is set too so later passes
        // skip the data update.
        if (nextaction.box.statusflag != IOBoxStatus.taken.code) {
            IOSwapDataService.instance().updateBoxStatus(nextaction.box.itemid, IOBoxStatus.taken)
            nextaction.box.statusflag = IOBoxStatus.taken.code
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"${nextaction.box.boxid()}.status = taken")
        }

        val srccell = cellof(robot.robotId ,scene ,nextaction.box.srccellid , nextaction.box.srcalias )
        if (srccell == null) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"return src cell not found: ${nextaction.box.srccellid}/${nextaction.box.srcalias}" )
            return
        }
        val ioserver = getioserver(robot.robotId, srccell.ioserverid)
        if (ioserver == null) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"return none server for ${srccell.cellname}")
            return
        }

        val proto = IOServerProto.of(ioserver.proto)
        val batchflag = Helpers.isTrue(proto?.requestDeliverBatch)
        val notifylogs = getIONotifyLogs(robot)
        val notifylog = notifylogs.get(IOSwapOPFlag.ioswaptaking, nextaction.box.boxid())
        // A succeeded or still-pending notify is never sent twice.
        if (Helpers.isTrue(notifylog?.succeeded() )) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"return already notified")
            return
        }
        if (Helpers.isTrue(notifylog?.isStillRequesting())){
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"return waiting notify result")
            return
        }
        // In per-cell mode the source cell's flag is reset after the take.
        if (IOServerProto.of(ioserver.proto)?.ioReadyByCell == true){
            afterdispatchthen420TryNotifyAfterTakingLog(robot ,"auto disable cell ${srccell.aliasname}")
            IOCellStatusServiceV2.resetCellDisabled(srccell.aliasname)
        }
        val boxid = nextaction.box.boxid()


        // Servers without confirmDeliver need no notify, so the log is marked succeeded at once
        // and this step stops repeating.
        if (Helpers.isNotTrue(IOServerProto.of(ioserver.proto)?.confirmDeliver)) {
            notifylogs.succeed(IOSwapOPFlag.ioswaptaking, boxid)
            afterdispatchthen420TryNotifyAfterTakingLog(robot,"return !proto.confirmDeliver")
            return
        }
        // Marks the notify as started before the event is raised, so calls made before the
        // callback returns wait instead of notifying again.
        notifylogs.set(IOSwapOPFlag.ioswaptaking, boxid)


        // An ibox server in batch-deliver mode, unless its remark config also asks for
        // confirmations, treats the take as confirmed without a call.
        if (Helpers.isTrue(ioserver.proto?.equals("ibox",true)) && batchflag
            && ! IBOXApiConfig.alsoConfirmDelivers(ioserver.remark)) {
            afterdispatchthen420TryNotifyAfterTakingLog(robot, "return !ibox.alsoConfirmDelivers")
            notifylogs.succeed(IOSwapOPFlag.ioswaptaking ,boxid)
            return
        }
        // Values are copied out first so the callback uses this task's ids even if it runs later.
        val robotId = robot.robotId
        val taskid = robot.taskid()
        val itemid = nextaction.box.itemid
        val event = NotifyTakingDoneEvent(robot.robotId, srccell, nextaction.box, ioserver) {
            // The callback outcome is written into the notify log; only a success raises
            // BoxAfterTakenEvent.
            when(it as IORequestResultFlag) {
                IORequestSucceed -> {
                    notifylogs.succeed(IOSwapOPFlag.ioswaptaking ,boxid)
                    EventBusService.raise(BoxAfterTakenEvent(robotId, taskid, itemid, boxcode))
                    afterdispatchthen420TryNotifyAfterTakingLog(robot, "notified taken ${boxcode}")
                }
                IORequestFailed -> notifylogs.failed(IOSwapOPFlag.ioswaptaking ,boxid)
                IORequesting -> notifylogs.requesting(IOSwapOPFlag.ioswaptaking ,boxid)
                IORequestInvalid -> notifylogs.invalid(IOSwapOPFlag.ioswaptaking ,boxid)
            }

        }
        EventBusService.raise(event)

    }

}
