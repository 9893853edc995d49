package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.IOServerProto
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.store.LiftAngleStore
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.ibox.IBOXApiConfig
import com.galsatec.agvserver.server.ibox.RequestTakingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeLiftRevolveEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeRequestTakingEvent
import com.galsatec.agvserver.server.projectsetting.scanmode.ProjectScanModeService
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule75LiftBeforeParking
import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension
import java.time.Duration
import kotlin.ranges.coerceIn
import kotlin.text.equals

class IOSwapOrderExecutor : Runnable {

    /**
     * 举升前

     */
    fun afterdispatchthen_300_tryLift(robot: SmartAgv2403) {
        if (!robot.isReadyForLift(TaskModelCode.ioswap)) return
        val scene = robot.scenemodel()
        val state = robot.robotstate() ?: run {
            afterdispatchthen_300_tryLift_log(robot, "return state null")
            return
        }
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        // 获取下一个动作
        val nextaction = getWorkingTarget(robot) ?: run {
            afterdispatchthen_300_tryLift_log(robot, "return action null")
            return
        }
        val boxid = nextaction.box.boxid()

        val liftflag: AgvActionFlag
        val controllogs = getControlLogs(robot)
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {
                // 检查取货条件是否满足
                if (controllogs.succeeded(AgvActionFlag.TakeBox, boxid)) {
                    afterdispatchthen_300_tryLift_log(robot, "return already ${nextaction.opflag} $boxid")
                    return
                }
                // Taking needs the first stack slot to be empty; an occupied slot means the fork
                // cannot receive another box.
                if (stacklist.isNotEmpty() && stacklist.first().isNotEmpty()) {
                    afterdispatchthen_300_tryLift_log(robot, "return stacklist.first.isNotEmpty")
                    return
                }
                liftflag = AgvActionFlag.LiftForTaking
            }

            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> {
                if (controllogs.succeeded(AgvActionFlag.PutBox, boxid)) {
                    afterdispatchthen_300_tryLift_log(robot, "return already ${nextaction.opflag} $boxid")
                    return
                }
                // 检查放货条件是否满足
                if (stacklist.isEmpty() || stacklist.first().isEmpty()) {
                    afterdispatchthen_300_tryLift_log(robot, "return stacklist.first.isEmpty")
                    return
                }
                val firstbox = stacklist.firstOrNull()
                // The box in the first slot must be the action's boxcode, or the wrong box would
                // be put down.
                if (firstbox != nextaction.box.boxcode) {
                    afterdispatchthen_300_tryLift_log(robot, "return expecting=$boxid but=$firstbox")
                    return
                }
                liftflag = AgvActionFlag.LiftForPutting
            }

            else -> {
                afterdispatchthen_300_tryLift_log(robot, "WARNING opflag=unknown")
                return
            }
        }

        // A lift is skipped only when this box was the last one lifted for and the control log
        // also records the lift as succeeded; if either is missing, the command is sent again.
        if (getLastLiftBox(robot) == boxid && controllogs.succeeded(liftflag, boxid)) {
            afterdispatchthen_300_tryLift_log(robot, "return already $liftflag $boxid")
            return
        }

        // defaults
        var shelfheight = 0.0
        var shelfangle = 0.0
        var scanmode = 0
        // 当前叉车位置和目标位置相差较远的时候，举升到 prepareHeightLimit
        val heightLimit = Rule75LiftBeforeParking.ruleOf(robot.info).prepare_height_limit.coerceIn(0.01, 10.0)
        // 根据动作和修正量计算目标高度与角度
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {
                shelfheight = nextaction.box.srcheight
                val pickingpoint = scene.pointOf(nextaction.box.srcpointid) ?: run {
                    afterdispatchthen_300_tryLift_log(robot, "return taking point null")
                    return
                }
                shelfangle = LiftAngleStore.get(robot.robotId, nextaction.box.srcshelfdir, pickingpoint)
                scanmode = ProjectScanModeService.getTakingMode(scene.sceneid, nextaction.box.srcalias)

                // Far from the pick point (beyond maxXyMiss), the lift is capped at the prepare
                // limit. For example, srcheight 3.2 with a limit of 1.5 lifts to 1.5 now, and a
                // later call lifts to the full height once the robot is within maxXyMiss.
                if (PointHelper.getPoint2PointDistance(pickingpoint.x, pickingpoint.y, state.posX, state.posY) > scene.info.maxXyMiss) {
                    shelfheight = shelfheight.coerceAtMost(heightLimit)
                }
            }

            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> {
                shelfheight = nextaction.box.dstheight
                val pickingpoint = scene.pointOf(nextaction.box.dstpointid) ?: run {
                    afterdispatchthen_300_tryLift_log(robot, "return putting point null")
                    return
                }
                shelfangle = LiftAngleStore.get(robot.robotId, nextaction.box.dstshelfdir, pickingpoint)
                scanmode = ProjectScanModeService.getPuttingMode(scene.sceneid, nextaction.box.dstalias)

                // Same cap as for taking: off the put point, the lift stays at or below
                // heightLimit.
                if (PointHelper.getPoint2PointDistance(pickingpoint.x, pickingpoint.y, state.posX, state.posY) > scene.info.maxXyMiss) {
                    shelfheight = shelfheight.coerceAtMost(heightLimit)
                }
            }

            else -> {
                afterdispatchthen_300_tryLift_log(robot, "WARNING opflag=unknown")
                return
            }
        }

        val event = IOSwapBeforeLiftRevolveEvent(robot, nextaction.box, shelfheight, shelfangle, scanmode)
        EventBusService.raise(event)
        // Event handlers may veto the lift; no command is sent and nothing is recorded.
        if (event.cancelled) {
            afterdispatchthen_300_tryLift_log(robot, "return lifting cancelled: $boxid")
            return
        }

        // 发送举升命令
        val cmd = LiftRevolveCmd(
            shelfheight,
            shelfangle,
            scanmode,
            robot.inccmdno(),
        )
        afterdispatchthen_300_tryLift_log(robot, "cmd=$cmd")
        robot.toSendRcsCmd(cmd)
        // The last lift box and the control log are recorded only after the command is handed to
        // the robot, so a cancelled or aborted attempt leaves no record and is retried.
        setLastLiftBox(robot, boxid)
        controllogs.put(liftflag, boxid, cmd)
    }

    fun keyOfLastLiftBox(): String {
        // The key is built from the runtime class name, so each executor type keeps its own
        // last-lift value in the robot context.
        return "${this.javaClass.simpleName}.lastLiftBox"
    }

    fun getLastLiftBox(robot: SmartAgv2403): String {
        // Returns an empty string when no lift box has been stored yet.
        return robot.require(keyOfLastLiftBox()) { "" }
    }

    fun setLastLiftBox(robot: SmartAgv2403, boxid: String) {
        robot.setcontextbean(keyOfLastLiftBox(), boxid)
    }

    /**
     * 取货

     */
    fun afterdispatchthen_400_tryRequestTaking(robot: SmartAgv2403) {
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        // 获取下一个动作
        val nextaction = getWorkingTarget(robot) ?: run {
            afterdispatchthen_400_tryRequestTaking_log(robot, "return action null")
            return
        }
        doRequestTaking(robot, nextaction)
    }

    fun doRequestTaking(robot: SmartAgv2403, nextaction: IOSwapAction) {
        // Readiness is checked again because this can be called directly, not only through the 400
        // step.
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {
                val scene = robot.scenemodel()
                val state = robot.robotstate() ?: run {
                    doRequestTaking_log(robot, "return state null")
                    return
                }
                val stacklist = BoxCodeList.ofstring(state.stackingState)
                // A box already on the stack has been taken; no new request is made.
                if (stacklist.any { it == nextaction.box.boxcode }) {
                    doRequestTaking_log(robot, "return already in stack ${nextaction.box.boxcode}")
                    return
                }
                val srccell = cellof(robot.robotId, scene, nextaction.box.srccellid, nextaction.box.srcalias) ?: run {
                    doRequestTaking_log(robot, "return src cell not found: ${nextaction.box.srccellid}/${nextaction.box.srcalias}")
                    return
                }
                val ioserver = getioserver(robot.robotId, srccell.ioserverid) ?: run {
                    doRequestTaking_log(robot, "return none server for ${srccell.cellname}")
                    return
                }
                // Only servers whose protocol supports requestDeliver are asked; an unknown
                // protocol counts as unsupported.
                if (Helpers.isNotTrue(IOServerProto.of(ioserver.proto)?.requestDeliver)) {
                    doRequestTaking_log(robot, "return !proto.requstDeliver")
                    return
                }
                val dst = scene.pointOf(nextaction.box.srcpointid) ?: run {
                    doRequestTaking_log(robot, "return op point null")
                    return
                }
                if (!isReadyIORequesting(robot, dst, srccell, true)) {
                    doRequestTaking_log(robot, "return not ready requesting")
                    return
                }
                val beforeEvent = IOSwapBeforeRequestTakingEvent(robot, nextaction.box, false)
                EventBusService.raise(beforeEvent)
                if (beforeEvent.cancelled) {
                    doRequestTaking_log(robot, "return IOSwapBeforeRequestTakingEvent.cancelled")
                    return
                }
                val boxcode = nextaction.box.boxcode ?: run {
                    doRequestTaking_log(robot, "return boxcode null")
                    return
                }
                val requestlogs = getiorequestlogs(robot)
                val requestlog = requestlogs.get(nextaction.opflag, nextaction.box.boxid())
                if (requestlog != null) {
                    // A success counts only within retryseconds; after that window the request is
                    // sent again.
                    if (requestlogs.succeeded(nextaction.opflag, nextaction.box.boxid(), Duration.ofSeconds(ioserver.retryseconds))) {
                        doRequestTaking_log(robot, "return already succeeded ${nextaction.box.boxid()}")
                        return
                    }
                    // An unanswered request is not duplicated while it is still pending.
                    if (requestlog.isStillRequesting()) {
                        doRequestTaking_log(robot, "return waiting reply ${nextaction.box.boxid()}")
                        return
                    }
                }
                val requesttime = Helpers.now()
                val boxid = nextaction.box.boxid()
                // The request is logged before the event is raised, so a repeated call sees it as
                // pending rather than sending twice.
                requestlogs.set(nextaction.opflag, boxid)
                IOCellStatusServiceV2.onrequested(srccell.aliasname ?: "", boxcode, requesttime)
                // The result callback captures this request's time and boxid, so a late reply is
                // matched to the request that caused it.
                val event = RequestTakingEvent(robot.robotId, srccell, nextaction.box, robot.task(), ioserver) { flag: IORequestResultFlag ->
                    onRequestTakingResult(srccell, nextaction, requestlogs, boxid, robot, requesttime, flag)
                }
                srccell.aliasname?.let { cellalias ->
                    IOCellStatusServiceV2.onrequested(cellalias, boxcode, requesttime)
                }
                EventBusService.raise(event)
            }

            else -> {
                doRequestTaking_log(robot, "return not taking")
            }
        }
    }

    fun isReadyIORequesting(robot: SmartAgv2403, dst: PointModel, cell: CellInfo, takingflag: Boolean = false): Boolean {
        val scene = robot.scenemodel()
        val ioserver = getioserver(robot.robotId, cell.ioserverid) ?: return false.also {
            isReadyIORequesting_log(robot, "return none ioserver for cell ${cell.cellname}(${cell.aliasname})")
        }
        // without early requesting the robot must stand on dst with the chassis facing the shelf
        if (!RCSEnv.RCS_IOSWAP_REQUEST_EARLY) {
            // Without early requesting, the robot must be ready, standing on dst, and have its
            // chassis angle match the shelf.
            if (!robot.notreadyforchas(TaskModelCode.ioswap) && robot.pos()?.pointId == dst.pointId) {
                val state = robot.robotstate() ?: return false.also {
                    isReadyIORequesting_log(robot, "WARNING state.angle null")
                }
                if (!isReadyIORequesting_isAngleMatchesShelf(scene, cell, state.chasOrientation)) {
                    return false.also {
                        isReadyIORequesting_log(robot, "return invalid chas.angle")
                    }
                }
                return true
            }
            return false.also {
                isReadyIORequesting_log(robot, "return not arriving dst")
            }
        }
        // For ibox servers on taking, a request may go out as soon as the robot is within the
        // configured distance of dst; a value of 0 or less turns this off.
        if (takingflag && Helpers.isTrue(ioserver.proto?.equals("ibox", true))) {
            val near = IBOXApiConfig.requestDeliversWhenNear(ioserver.remark)
            if (near > 0.0 && PointHelper.getPoint2PointDistance(robot.posx(), robot.posy(), dst.x, dst.y) <= near) {
                return true.also {
                    isReadyIORequesting_log(robot, "near ibox(<= ${DoubleExtension.format(near, 2)})")
                }
            }
        }
        // Otherwise dst must be either the next passing point or the current position.
        if (robot.nextPassingPoint().pointId != dst.pointId && robot.pos()?.pointId != dst.pointId) {
            return false.also {
                isReadyIORequesting_log(robot, "return passing/pos != dst")
            }
        }
        // The robot must also hold the collision lock on dst before the IO request is allowed.
        if (!robot.collisionlocking(dst.x, dst.y)) {
            return false.also {
                isReadyIORequesting_log(robot, "return not locking dst")
            }
        }
        return true
    }

}
