package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.agvcell.BeforeCheckingForkWhenPuttingEvent
import com.galsatec.agvserver.server.alertcenter.planning.IBOXDeliveryTimeoutEvent
import com.galsatec.agvserver.server.angleadjust.QueryAngleAdjustEvent
import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.BoxReleaseModes
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.constant.IOServerProto
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforePuttingBoxEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePuttingEvent
import com.galsatec.agvserver.server.projectsetting.scanmode.ProjectScanModeService
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.model.ControlLogs
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import com.galsatec.common.Helpers
import java.time.Duration

// This file shows part of the class IOSwapOrderExecutor; the other parts are in other files.
// This part handles putting a box onto its cell and reading the control logs of a robot.
// Members used here, declared in other parts:
//   fun getBoxList(robot: SmartAgv2403): List<IOSwapBox>
//   fun getWorkingTarget(robot: SmartAgv2403): IOSwapAction?
//   fun cellof(robotid: Long, scene: SceneModel, cellid: Long, cellalias: String?): CellInfo?
//   fun isOuterWhenPuttingInner(box: IOSwapBox, box1: IOSwapBox, l: Long = 0L): Boolean
//   private fun setLastReadyTime(robot: SmartAgv2403, time: Long)
//   fun tryRaiseReadyTimeout(robot: SmartAgv2403, boxcode: String)
//   fun hastaken(robot: SmartAgv2403, box: IOSwapBox): Boolean
//   private fun getiorequestlogs(robot: SmartAgv2403): IORequestMap
//   fun doNotifyAfterPutting(robot: SmartAgv2403)
//   fun getioserver(robotid: Long, serverid: Long): ServerInfo?
//   fun markofWaitingForMoreBills(robot: SmartAgv2403): WaitingForMoreBillsInfo
//   fun isVirtualShelf(scene: SceneModel, shelfid: Long): Boolean
//   private fun afterdispatchthen_810_tryPuttingBox_log(robot: SmartAgv2403, msg: Any)
object IOSwapOrderExecutor : Runnable {
    /**
     * The key is prefixed with the package name so it stays distinct from other values stored on
     * the robot.
     */
    val keyofcontrollogs: String = "${this.javaClass.packageName}.keyofcontrollogs"

    // 执行放箱的动作
    fun afterdispatchthen_810_tryPuttingBox(robot: SmartAgv2403) {
        // 货叉或举升未就绪时不放箱
        if (robot.notreadyforchas(TaskModelCode.ioswap) || robot.notreadyforlift(TaskModelCode.ioswap)) return
        val nextaction = getWorkingTarget(robot)
        if (nextaction == null) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return action null")
            return
        }
        if (nextaction.opflag != IOSwapOPFlag.ioswapputting && nextaction.opflag != IOSwapOPFlag.puttinginside) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return not putting")
            return
        }

        // 如果没有取箱子，那么只能等待
        if (!hastaken(robot, nextaction.box)) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return not yet taken ${nextaction.box.boxid()}")
            return
        }
        val scene = robot.scenemodel()
        val robotstate = robot.robotstate()
        // 如果货叉上第一个箱子编码不等于当前指令要卸货的编码，那么可能发送的指令下错了，等待解决.
        val stacklist = BoxCodeList.ofstring(robotstate.stackingState)
        // 如果stacking没有包含当前要放的箱子，那么记录一个succeed就返回
        if (stacklist.none { it == nextaction.box.boxcode }) {
            // If the box is no longer on the stack, the put is recorded as succeeded so the action
            // can move on. Nothing is sent to the robot in this case.
            getControlLogs(robot).succeed(AgvActionFlag.PutBox, nextaction.box.boxid())
            afterdispatchthen_810_tryPuttingBox_log(robot, "return stacklist.none ${nextaction.box.boxcode}")
            return
        }
        // 检查货叉之前，其他处理者可以取消放箱
        val cmdlogs = BeforeCheckingForkWhenPuttingEvent(robot, nextaction.box, stacklist).also { EventBusService.raise(it) }
        if (cmdlogs.cancelled) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return BeforeCheckingFork.cancelled")
            return
        }
        // An empty or blank first entry means the stack state cannot be trusted for this put.
        if (stacklist.isEmpty() || stacklist.first().isBlank()) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return stackingBoxList.first.isBlank")
            return
        }
        val boxcode = stacklist.first()
        if (boxcode != nextaction.box.boxcode) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return stack.first != ${nextaction.box.boxcode}")
            return
        }

        if (isVirtualShelf(scene, nextaction.box.dstshelfid)) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return virtual shelf")
            return
        }
        // The cell is copied because dstcell may later be overwritten with the cell the IO server
        // finally assigns. Overwriting the copy leaves the value returned by cellof untouched.
        val dstcell = cellof(robot.robotId, scene, nextaction.box.dstcellid, nextaction.box.dstalias)?.copy()
        if (dstcell == null) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return dst cell not found: ${nextaction.box.dstcellid}/${nextaction.box.dstalias}")
            return
        }
        val pos = robot.pos()
        if (pos == null) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return pos null")
            return
        }
        val op = scene.pointOf(dstcell.pointid)
        if (op == null) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return op point null")
            return
        }
        // The release is only sent while the robot stands on the cell's operating point.
        if (pos.pointId != op.pointId) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return pos != dst")
            return
        }

        // 放箱前先判断角度
        val cmd = QueryAngleAdjustEvent(robot, op).also { EventBusService.raise(it) }
        if (cmd.cancelled) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return QueryAngleAdjustEvent.cancelled")
            return
        }
        // 如果是放到内侧，而外侧货箱还没有取走，那么等待
        if (nextaction.box.dstdepth == DualDepthFlag.Inner.code) {
            val boxlist = getBoxList(robot)
            val controllogs = getControlLogs(robot)
            val outerbox = boxlist.firstOrNull {
                isOuterWhenPuttingInner(it, nextaction.box) && !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())
            }
            if (outerbox != null) {
                afterdispatchthen_810_tryPuttingBox_log(robot, "return outer=${outerbox.boxid()}")
                return
            }
        }

        val boxid = nextaction.box.boxid()
        val cellname = dstcell.cellname
        if (cellname == null) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "return dstcell.cellname null")
            return
        }
        val interserver = getioserver(robotid = robot.robotId, serverid = dstcell.ioserverid)
        // Without a matching IO server, the request and readiness checks are skipped and the put
        // goes ahead.
        if (interserver == null) {
            afterdispatchthen_810_tryPuttingBox_log(
                robot,
                "return none inter server for ${dstcell.cellname}/${dstcell.aliasname}"
            )
        } else {
            val proto = IOServerProto.of(interserver.proto)
            // 检测是否准备好卸货
            val shouldrequeststore =
                proto?.requestStore ?: false || proto?.requestStoreBatch ?: false
            if (shouldrequeststore) {
                // The store request must have succeeded within the last retryseconds. Otherwise
                // the put waits and the ready timeout is checked.
                val done = getiorequestlogs(robot).succeeded(
                    nextaction.opflag, nextaction.box.boxid(),
                    duration = Duration.ofSeconds(interserver.retryseconds)
                )
                if (!done) {
                    tryRaiseReadyTimeout(robot, boxcode = boxcode)
                    afterdispatchthen_810_tryPuttingBox_log(
                        robot,
                        "return requesting ioswapputting cell=${cellname} box=${nextaction.box.boxcode}"
                    )
                    return
                }
            }
            val isReadyPutting = proto?.waitInboundReady ?: false
            if (isReadyPutting) {
                val readyPutting = when {
                    // proto cannot be null here, because isReadyPutting is true only when proto is
                    // non-null.
                    proto!!.ioReadyByCell -> {
                        IOCellStatusServiceV2.isReadyPuttingCell(dstcell.aliasname)
                    }

                    proto.requestStoreBatch -> {
                        // In batch mode the IO server may pick a different cell. A blank or
                        // unknown name means the server is not ready yet.
                        val finalcellname = IOCellStatusServiceV2.isReadyPuttingBoxV2(boxid)
                        val finalcell = if (finalcellname.isNullOrBlank()) null else scene.cellof(finalcellname)
                        if (finalcell != null) {
                            // When the assigned cell differs, both the local cell and the box's
                            // destination are switched to it. The release command below then
                            // targets the new cell.
                            if (finalcell.cellid != dstcell.cellid) {
                                dstcell.set(finalcell)
                                nextaction.box.setDstCell(finalcell)
                            }
                            afterdispatchthen_810_tryPuttingBox_log(robot, "finalcell=${finalcellname}")
                            true
                        } else {
                            false
                        }
                    }

                    proto.requestStore -> {
                        // Readiness may be reported under either the box code or the box id, so
                        // both are checked.
                        IOCellStatusServiceV2.isReadyPuttingBox(
                            boxcode, interserver.retryseconds
                        )
                            || IOCellStatusServiceV2.isReadyPuttingBox(
                            boxid, interserver.retryseconds
                        )
                    }

                    else -> {
                        afterdispatchthen_810_tryPuttingBox_log(
                            robot,
                            "WARNING none of proto.requestStore/requestStoreBatch is true"
                        )
                        false
                    }
                }
                if (!readyPutting) {
                    tryRaiseReadyTimeout(robot, boxcode = boxcode)
                    afterdispatchthen_810_tryPuttingBox_log(
                        robot,
                        "return not ready putting cell=${cellname} box=${nextaction.box.boxcode}"
                    )
                    return
                }
                // The box has been delivered to a ready cell, so the delivery timeout alert is
                // raised with the flag set to true. The ready time is stamped for later timeout
                // checks.
                EventBusService.raise(IBOXDeliveryTimeoutEvent(robot.robotId, nextaction.box.taskid, boxcode, true, boxcode))
                setLastReadyTime(robot, Helpers.now())
            }
        }

        val cancelled = IOSwapBeforePuttingEvent(robot, getBoxList(robot), nextaction.box).also { EventBusService.raise(it) }.cancelled
        if (cancelled) {
            afterdispatchthen_810_tryPuttingBox_log(
                robot,
                "return IOSwapBeforePuttingEvent.cancelled box=${nextaction.box.boxid()}"
            )
            return
        }

        val putlog = "${AgvActionFlag.PutBox} ${nextaction.box.boxcode}"
        // The box check flag is sent as 1 or 0. A cell with downflag releases the box in falling
        // mode; every other cell uses normal mode.
        val agvcmd = ReleaseBoxCmd(
            dstcell.posx, dstcell.posy, dstcell.height, dstcell.direction, boxcode,
            if (nextaction.box.boxcheck) 1 else 0, ProjectScanModeService.getPuttingMode(
                scene.sceneid,
                nextaction.box.dstalias
            ),
            if (dstcell.downflag) BoxReleaseModes.FALLING.code else BoxReleaseModes.NORMAL.code,
            cmdno = robot.inccmdno()
        )
        afterdispatchthen_810_tryPuttingBox_log(robot, "cmd=$agvcmd")

        val beforeputting =
            BeforePuttingBoxEvent(
                robot, robot.taskid(), nextaction.box.itemid, nextaction.box.boxcode ?: run {
                    afterdispatchthen_810_tryPuttingBox_log(robot, "return box.boxcode null")
                    return
                }, dstcell.cellid, agvcmd
            )
        EventBusService.raise(beforeputting)
        if (beforeputting.cancelled) {
            afterdispatchthen_810_tryPuttingBox_log(robot, "CANCELED by rule106 or other rules")
            return
        }
        // The put is recorded before the command is sent. A later pass then finds the PutBox entry
        // instead of issuing the release again.
        getControlLogs(robot).put(AgvActionFlag.PutBox, nextaction.box.boxid(), agvcmd)
        EventBusService.raise(
            BeforePuttingBoxEvent(
                robot, robot.taskid(), nextaction.box.itemid, boxcode, dstcell.cellid, agvcmd
            )
        )
        robot.toSendRcsCmd(currentRequest = agvcmd, cmdname = putlog)
        // While the robot is at the IO area, the wait-for-more-bills mark is refreshed after each
        // put.
        if (Rule39WaitToMergeLaterBills.atIOArea(robot))
            markofWaitingForMoreBills(robot).resetUpdateTime()
        return
    }

    fun getControlLogs(robot: SmartAgv2403): ControlLogs {
        // One ControlLogs instance is kept per robot under keyofcontrollogs and created on first
        // use. When the robot's task id changes, the same instance is rebound to the new task and
        // all its entries are cleared. Entries from an earlier task therefore never count as taken
        // or put for the current one.
        val logs = robot.require(keyofcontrollogs) { ControlLogs(robot.robotId, robot.taskid()) }
        if (logs.taskid != robot.taskid()) {
            logs.taskid = robot.taskid()
            logs.items.clear()
        }
        return logs
    }

    fun afterdispatchthen_820_tryNotifyAfterPutting(robot: SmartAgv2403) {
        doNotifyAfterPutting(robot)
    }
}
