package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.agvcell.BeforeCheckingStoreBoxEvent
import com.galsatec.agvserver.server.agvcell.BeforeSendingStoreBoxCmdEvent
import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePickingEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.rcs.agvcmd.PickBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.StoreBoxCmd
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import com.galsatec.agvserver.server.staticrules.rules.Rule70AlwaysStoreBox

object IOSwapOrderExecutor: Runnable {

    private val keyofiorequestlogs = "keyofiorequestlogs"

    // Request log map of the robot, reset whenever the robot switches to another task
    private fun getiorequestlogs(robot: SmartAgv2403) = robot.require(keyofiorequestlogs) {
        IORequestMap(robot.taskid())
    }.apply {
        // The map is kept per robot, and entries from an earlier task are dropped on the first
        // read after the task id changes.
        if (taskid != robot.taskid()) {
            taskid = robot.taskid()
            clear()
        }
    }

    fun afternotifytakingthen_100_tryrequestnexttaking(robot: SmartAgv2403) {
        if (robot.notreadyforchas(TaskModelCode.ioswap)) {
            return
        }
        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            afternotifytakingthen_100_tryrequestnexttaking_log(robot, "return boxlist.isEmpty")
            return
        }
        val nextaction = nextIOSwapAction(robot, boxlist)
        if (nextaction == null) {
            afternotifytakingthen_100_tryrequestnexttaking_log(robot, "return no more swap")
            return
        }
        when (nextaction.opflag) {
            IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside -> {
                val pos = robot.pos()
                if (pos == null) {
                    afternotifytakingthen_100_tryrequestnexttaking_log(robot, "return null pos")
                    return
                }
                // The next taking is only requested at the point where the robot stopped last, so
                // a box at another point waits until the robot arrives there.
                if (nextaction.box.srcpointid != pos.pointId) {// 只在最后停到的点请求下一次装货
                    afternotifytakingthen_100_tryrequestnexttaking_log(robot, "return box.srcpointid != pos.pointId")
                    return
                }
                doRequestTaking(robot, nextaction)
            }
            else -> {
                afternotifytakingthen_100_tryrequestnexttaking_log(robot, "return not taking")
                return
            }
        }
    }

    fun hastaken(robot: SmartAgv2403, box: IOSwapBox): Boolean {
        return getControlLogs(robot).succeeded(AgvActionFlag.TakeBox, box.boxid())
    }

    fun hasputted(robot: SmartAgv2403, box: IOSwapBox): Boolean {
        return getControlLogs(robot).succeeded(AgvActionFlag.PutBox, box.boxid())
    }

    fun afterdispatchthen_500_tryStoreBox(robot: SmartAgv2403) {
        if (robot.notreadyforlift(TaskModelCode.ioswap)) {
            return
        }

        val info = robot.robotstate()
        val stacklist = BoxCodeList.ofstring(info.stackingState)
        // A blank first entry means nothing is on the fork, so there is nothing to store.
        if (stacklist.isEmpty() || stacklist.first().isBlank()) {
            afterdispatchthen_500_tryStoreBox_log(robot,"return stacklist.first.isBlank")
            return
        }
        val boxcode = stacklist.first()
        // The stack counts as full only when every layer, fork included, holds a box; with no free
        // layer a store cannot be placed.
        val isStackFull = stacklist.isNotEmpty() && stacklist.all { it.isNotBlank() }
        if (isStackFull) {
            afterdispatchthen_500_tryStoreBox_log(robot, "return stack full")
            return
        }
        val boxlist = getBoxList(robot)
        // Only a box this robot has taken and not yet put counts as the one on the fork; a
        // matching boxcode alone is not enough.
        val box = boxlist.find { it.boxcode == boxcode && hastaken(robot, it) && !hasputted(robot, it) }
        if (box == null) {
            afterdispatchthen_500_tryStoreBox_log(robot, "return unknown box $boxcode")
            EventBusService.raise(LiveAlertMsg(javaClass.simpleName, 3039,
                "${robot.robotId}号车 抱叉位的货物不属于当前运单: $boxcode", robot.robotId, robot.info.sceneId))
            return
        }
        if (Rule39WaitToMergeLaterBills.isAdjustingBox(robot, box)) {
            afterdispatchthen_500_tryStoreBox_log(robot, "return boxinfo.isAdjustingBox ${box.boxid()}")
            return
        }

        val nextaction = getWorkingTarget(robot)
        if (nextaction == null) {
            afterdispatchthen_500_tryStoreBox_log(robot, "return action null")
            return
        }

        val x0 = robot.posx()
        val y0 = robot.posy()
        BeforeCheckingStoreBoxEvent(robot, box).let {
            // The rule is checked against the position read above; listeners of the event may
            // still set or clear the forced flag.
            it.forced = Rule70AlwaysStoreBox.enabled(robot.info.sceneId, robot.task().bizflag, x0, y0)
            EventBusService.raise(it)
            if (!it.forced) {
                // When the forced flag is off, a box is stored only while at least one other box
                // is still not done; with one left it stays on the fork.
                val count = boxlist.count { it: IOSwapBox -> IOBoxStatus.notdone(it.statusflag) }
                if (count <= 1) {
                    afterdispatchthen_500_tryStoreBox_log(robot, "return only one ${box.boxid()}")
                    return
                }
                when (nextaction.opflag) {
                    IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> {
                        // The fork box is the one about to be put, so storing it would only mean
                        // picking it again.
                        if (boxcode == nextaction.box.boxcode) {
                            afterdispatchthen_500_tryStoreBox_log(robot, "return putting ${box.boxid()}")
                            return
                        }
                    }
                    else -> {
                        // 其他操作均直接入库
                    }
                }
            }
        }

        // Layer 0 is the fork position, so a free storage layer must have index 1 or more; a blank
        // at index 0 cannot happen here because the fork was checked as non-blank above.
        val blankLayerNo = stacklist.indexOfFirst { it.isBlank() }
        if (blankLayerNo <= 0) {
            afterdispatchthen_500_tryStoreBox_log(robot, "WARNING blank layer <= 0")
            return
        }

        // Listeners may change the target layer, so the result is checked again before the command
        // is built.
        val layer = BeforeSendingStoreBoxCmdEvent(robot, box, stacklist, blankLayerNo).let {
            EventBusService.raise(it)
            it.layer
        }
        if (layer <= 0) {
            afterdispatchthen_500_tryStoreBox_log(robot, "WARNING final layer <= 0")
            return
        }

        val cmd = StoreBoxCmd(boxcode, 0, layer, robot.inccmdno())
        afterdispatchthen_500_tryStoreBox_log(robot, "cmd=$cmd")
        // The StoreBox entry is keyed by the next action's box, not by the box being stored.
        getControlLogs(robot).put(AgvActionFlag.StoreBox, nextaction.box.boxid(), cmd)
        robot.toSendRcsCmd(cmd)
    }

    fun afterdispatchthen_600_tryPickingBox(robot: SmartAgv2403) {
        if (robot.notreadyforlift(TaskModelCode.ioswap)) {
            return
        }

        val state = robot.robotstate()
        if (state == null) {
            afterdispatchthen_600_tryPickingBox_log(robot, "return state null")
            return
        }
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        val controllogs = getControlLogs(robot)

        val isStackFull = stacklist.isNotEmpty() && stacklist.all { it.isNotBlank() }
        if (isStackFull) {
            afterdispatchthen_600_tryPickingBox_log(robot, "return stack full")
            return
        }

        val nextaction = getWorkingTarget(robot)
        if (nextaction == null) {
            afterdispatchthen_600_tryPickingBox_log(robot, "return action null")
            return
        }

        when (nextaction.opflag) {
            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> {
                val boxcode = nextaction.box.boxcode
                if (boxcode == null) {
                    afterdispatchthen_600_tryPickingBox_log(robot, "return boxcode null")
                    return
                }
                val scene = robot.scenemodel()
                if (isVirtualShelf(scene, nextaction.box.dstshelfid)) {
                    afterdispatchthen_600_tryPickingBox_log(robot, "return virtual shelf ${nextaction.box.dstalias}")
                    return
                }

                // A pick only happens with the fork empty; a stack string of "" (blank fork) and
                // the box at layer 2 gives layerno 2.
                if (stacklist.isEmpty() || stacklist.first().isBlank()) {
                    val layerno = stacklist.indexOfFirst { it == boxcode }
                    // Layer 0 would mean the box is already on the fork, and -1 means it is not
                    // carried at all; neither needs a pick.
                    if (layerno <= 0) {
                        afterdispatchthen_600_tryPickingBox_log(robot, "return layerno <= 0")
                        return
                    }
                    // With the always-store rule on at this position, boxes stay in storage layers
                    // and are not brought to the fork early.
                    if (Rule70AlwaysStoreBox.enabled(scene.sceneid, robot.task().bizflag, state.posX, state.posY)) {
                        afterdispatchthen_600_tryPickingBox_log(robot, "return rule70 always store")
                        return
                    }
                    // For an inner-depth target, the outer box in front of it must be taken first,
                    // otherwise the inner slot cannot be reached.
                    if (nextaction.box.dstdepth == DualDepthFlag.Inner.code) {
                        val outer = getBoxList(robot).find {
                            isOuterWhenPuttingInner(it, nextaction.box) && !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())
                        }
                        if (outer != null) {
                            afterdispatchthen_600_tryPickingBox_log(robot, "return outer=${outer.boxid()}")
                            return
                        }
                    }

                    IOSwapBeforePickingEvent(robot, getBoxList(robot), nextaction.box).let { event ->
                        EventBusService.raise(event)
                        if (event.cancelled) {
                            afterdispatchthen_600_tryPickingBox_log(robot, "return IOSwapBeforePickingEvent.cancelled box=${nextaction.box.boxid()}")
                            return
                        }
                    }
                    val cmd = PickBoxCmd(boxcode, 0, layerno, robot.inccmdno())
                    afterdispatchthen_600_tryPickingBox_log(robot, "cmd=$cmd")
                    controllogs.put(AgvActionFlag.PickBox, boxcode, cmd)
                    robot.toSendRcsCmd(cmd)
                } else {
                    // A different box on the fork layer is stored back first
                    val wrongcode = stacklist.firstOrNull()
                    if (wrongcode != null && wrongcode != boxcode) {
                        val box = getBoxList(robot).find { it.boxcode == wrongcode && IOBoxStatus.notdone(it.statusflag) }
                        if (box == null) {
                            afterdispatchthen_600_tryPickingBox_log(robot, "WARNING: none box info $wrongcode")
                        } else {
                            // Dropping the PickBox and LiftForPutting entries for this box lets
                            // those steps run again once it is back in storage.
                            controllogs.remove(AgvActionFlag.PickBox, box.boxid())
                            controllogs.remove(AgvActionFlag.LiftForPutting, box.boxid())

                            val layerno = stacklist.indexOfFirst { it.isBlank() }
                            // Unlike the store path above, index 0 would pass this check, but the
                            // fork holds wrongcode here, so any blank is at index 1 or more.
                            if (layerno < 0) {
                                afterdispatchthen_600_tryPickingBox_log(robot, "WARNING blank layerno not found")
                                return
                            }
                            val cmd = StoreBoxCmd(wrongcode, 0, layerno, robot.inccmdno())
                            controllogs.put(AgvActionFlag.StoreBox, box.boxid(), cmd)
                            robot.toSendRcsCmd(cmd)
                            afterdispatchthen_600_tryPickingBox_log(robot, "return stack[0] $wrongcode != ${nextaction.box.boxid()}, store again")
                        }
                        // Only one command is sent per call; the pick is tried on a later call
                        // once the fork is empty.
                        return
                    }
                    // The fork already holds the box to be put, so no pick is needed.
                    afterdispatchthen_600_tryPickingBox_log(robot, "return stackingBoxList.first.isNotBlank")
                }
            }
            else -> {
                afterdispatchthen_600_tryPickingBox_log(robot, "return not putting")
            }
        }
    }

}
