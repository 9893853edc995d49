package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.IOServerProto
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.event.AfterPuttingBoxEvent
import com.galsatec.agvserver.server.event.AfterTakingBoxEvent
import com.galsatec.agvserver.server.event.BeforeNotifyWMSTakenEvent
import com.galsatec.agvserver.server.ibox.NotifyPuttingDoneEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeEndingTask
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rgs.shensi.RGSTokenService
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import com.galsatec.common.Helpers.isNotTrue
import com.galsatec.common.Helpers.isTrue

object IOSwapOrderExecutor : Runnable {

    //通知在位
    fun doNotifyAfterPutting(robot: SmartAgv2403) {

        if (robot.notreadyforchas(TaskModelCode.ioswap)) return

        val nextaction = getWorkingTarget(robot) ?: return doNotifyAfterPutting_log(robot, "return action null")
        val boxcode = nextaction.box.boxcode
            ?: return doNotifyAfterPutting_log(robot, "return boxcode null")

        when (nextaction.opflag) {
            IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside -> Unit
            else -> return doNotifyAfterPutting_log(robot, "return not putting")
        }

        val scene = robot.scenemodel()
        val state = robot.robotstate() ?: return doNotifyAfterPutting_log(robot, "return state null")

        //如果还没有放下箱子,不要通知 IO 端储位 disabled
        val stacklist = BoxCodeList.ofstring(state.stackingState)
        // The box code still being in the robot's stacking state means it has not left the robot,
        // so the cell must not be reported yet.
        if (stacklist.any { it == nextaction.box.boxcode }) {
            return doNotifyAfterPutting_log(robot, "return box still in stack")
        }

        val controllogs = getControlLogs(robot)
        // Notifying waits for a succeeded PutBox control log for this box id; the stack check
        // alone is not enough.
        if (!controllogs.succeeded(AgvActionFlag.PutBox, nextaction.box.boxid())) {
            return doNotifyAfterPutting_log(robot, "return waiting putbox $boxcode")
        }

        // The putted status is written to storage and to the in-memory box only when it differs,
        // so repeated passes do not rewrite it.
        if (nextaction.box.statusflag != IOBoxStatus.putted.code) {
            IOSwapDataService.instance().updateBoxStatus(nextaction.box.itemid, IOBoxStatus.putted)
            nextaction.box.statusflag = IOBoxStatus.putted.code
            doNotifyAfterPutting_log(robot, "${nextaction.box.boxid()}.status = putted")
        }

        val dstcell = cellof(
            robot.robotId,
            scene,
            nextaction.box.dstcellid,
            nextaction.box.dstalias
        ) ?: return doNotifyAfterPutting_log(
            robot,
            "return dst cell not found: ${nextaction.box.dstcellid}/${nextaction.box.dstalias}"
        )

        val ioserver = getioserver(
            robot.robotId,
            dstcell.ioserverid
        ) ?: return doNotifyAfterPutting_log(robot, "return none server for ${dstcell.cellname}")

        val notifylogs = getIONotifyLogs(robot)
        val notifylog = notifylogs.get(IOSwapOPFlag.ioswapputting, nextaction.box.boxid())
        // A succeeded notify log for this box ends the work here, so each box is reported to the
        // IO side at most once.
        if (notifylog?.succeeded().isTrue()) {
            return doNotifyAfterPutting_log(robot, "return already notified")
        }

        if (notifylog?.isStillRequesting().isTrue()) {
            return doNotifyAfterPutting_log(robot, "return waiting notify result")
        }

        val boxid = nextaction.box.boxid()
        // The notify log is set before any proto check or event, so a later pass sees it as
        // requesting or done and does not raise the event again.
        notifylogs.set(IOSwapOPFlag.ioswapputting, boxid)

        // For protos whose IO ready state is kept per cell, the destination cell is reset to
        // disabled once the box is put there.
        if (IOServerProto.of(ioserver.proto)?.ioReadyByCell == true) {
            doNotifyAfterPutting_log(robot, "auto disable cell ${dstcell.aliasname}")
            IOCellStatusServiceV2.resetCellDisabled(dstcell.aliasname)
        }

        // When the proto does not ask for a store confirmation, the log is marked succeeded at
        // once and no NotifyPuttingDoneEvent is raised.
        if (IOServerProto.of(ioserver.proto)?.confirmStore.isNotTrue()) {
            notifylogs.succeed(IOSwapOPFlag.ioswapputting, boxid)
            return doNotifyAfterPutting_log(robot, "return !proto.confirmStore")
        }

        val robotId = robot.robotId
        val taskId = robot.taskid()
        val itemId = nextaction.box.itemid

        // Only a result other than succeeded or failed leads to IORequestLog.notify, which gets
        // notifylogs::set so the log can be set again for this box.
        fun cbNotifyPuttingDone(flag: IORequestResultFlag) {
            when (flag) {
                IORequestResultFlag.succeeded -> {
                }

                IORequestResultFlag.failed -> {
                }

                else -> IORequestLog.notify(
                    taskId,
                    itemId,
                    "PUTTING-BOX",
                    boxcode,
                    robotId,
                    notifylogs::set,
                    IOSwapOPFlag.ioswapputting,
                    boxid
                )
            }
        }

        val event = NotifyPuttingDoneEvent(
            robotId = robot.robotId,
            cell = dstcell,
            box = nextaction.box,
            server = ioserver,
            callback = ::cbNotifyPuttingDone,
        )

        EventBusService.raise(event)
    }

    fun isAllPutted(robot: SmartAgv2403, boxlist: List<IOSwapBox>): Boolean {
        return boxlist.all { hasputted(robot, it) }
    }

    fun afterdispatchthen_830_tryNotifyWMS(robot: SmartAgv2403) {

        if (robot.task().modelCode != TaskModelCode.ioswap.code) return

        val boxlist = getBoxList(robot)
        if (boxlist.isEmpty()) {
            return afterdispatchthen_830_tryNotifyWMS_log(robot, "return boxlist.isEmpty")
        }

        val scene = robot.scenemodel()
        val controllogs = getControlLogs(robot)

        for (boxinfo in boxlist) {

            val takinglog = "AfterTakingBox ${boxinfo.boxid()}"
            // The "AfterTakingBox" task log is saved before the event is raised, so the event is
            // raised at most once per box even if raising it throws.
            if (!robot.hastasklog(takinglog)) {

                // BeforeNotifyWMSTakenEvent is raised on every pass until the take is logged; a
                // box with a null code is skipped and checked again on the next pass.
                val evt = BeforeNotifyWMSTakenEvent(
                    robotId = robot.robotId,
                    taskId = robot.taskid(),
                    itemId = boxinfo.itemid,
                    boxcode = boxinfo.boxcode ?: continue,
                    srccellId = boxinfo.srccellid,
                )

                EventBusService.raise(evt)
                // A cancelled event skips the whole box for this pass, including the put check
                // below.
                if (evt.cancelled) {
                    afterdispatchthen_830_tryNotifyWMS_log(robot, "cancelled ${boxinfo.boxid()}")
                    continue
                }

                if (controllogs.succeeded(AgvActionFlag.TakeBox, boxinfo.boxid())) {

                    robot.savetasklog(takinglog)

                    if (Rule39WaitToMergeLaterBills.atIOArea(robot)) {
                        markofWaitingForMoreBills(robot).resetUpdateTime()
                    }

                    val cell = cellof(robot.robotId, scene, boxinfo.srccellid, boxinfo.srcalias)
                    if (cell == null) {
                        afterdispatchthen_830_tryNotifyWMS_log(
                            robot,
                            "WARNING src cell not found: ${boxinfo.srccellid}:${boxinfo.srcalias}"
                        )
                        // When the source cell is not found, continue also skips the put check for
                        // this box; since the taking log is already saved, the put is checked on
                        // the next pass.
                        continue
                    }

                    // A failure while building or raising the event is only logged, so the other
                    // boxes are still handled.
                    runCatching {
                        val event = AfterTakingBoxEvent(robot, robot.task(), boxinfo, cell)
                        afterdispatchthen_830_tryNotifyWMS_log(robot, event)
                        EventBusService.raise(event)
                    }.onFailure {
                        afterdispatchthen_830_tryNotifyWMS_log(robot, "WARNING ${it.message}")
                    }
                }
            }

            val puttinglog = "AfterPuttingBox ${boxinfo.boxid()}"
            if (!robot.hastasklog(puttinglog)) {
                if (controllogs.succeeded(AgvActionFlag.PutBox, boxinfo.boxid())) {

                    robot.savetasklog(puttinglog)

                    if (Rule39WaitToMergeLaterBills.atIOArea(robot)) {
                        markofWaitingForMoreBills(robot).resetUpdateTime()
                    }

                    val cell = cellof(robot.robotId, scene, boxinfo.dstcellid, boxinfo.dstalias)
                    if (cell == null) {
                        afterdispatchthen_830_tryNotifyWMS_log(
                            robot,
                            "WARNING dst cell not found: ${boxinfo.dstcellid}:${boxinfo.dstalias}"
                        )
                        continue
                    }

                    runCatching {
                        val event = AfterPuttingBoxEvent(
                            robot = robot,
                            task = robot.task(),
                            box = boxinfo,
                            cell = cell,
                            allputted = isAllPutted(robot, boxlist)
                        )
                        afterdispatchthen_830_tryNotifyWMS_log(robot, event)
                        EventBusService.raise(event)
                    }.onFailure {
                        afterdispatchthen_830_tryNotifyWMS_log(robot, "WARNING ${it.message}")
                    }
                }
            }
        }
    }

    fun getioserver(robotid: Long, serverid: Long): ServerInfo? {

        // A server id of zero or below means no IO server, and no lookup is made.
        if (serverid <= 0) return null

        return if (RGSTokenService.enableioserver) {
            IServerInfoDataService.instance().loadall().firstOrNull { it.serverid == serverid }
                ?: let {
                    getioserver_log(robotid, "WARNING ioserver $serverid not found")
                    null
                }
        } else {
            getioserver_log(robotid, "WARNING RGSTokenService.enableioserver=false")
            null
        }
    }

    /**
     * A task counts as completed when its own flag is set or the tracking service holds a true
     * complete flag for its task id.
     */
    fun TaskInfo.completed() =
        completeflag || IOSwapOrderTrackingService.getCompleteFlag(taskId).isTrue()


    fun afterdispatchthen_990_tryEndTask(robot: SmartAgv2403) {
        if (robot.notreadyforchas(TaskModelCode.ioswap)) return
        if (robot.notreadyforlift(TaskModelCode.ioswap)) return
        val boxlist = getBoxList(robot)
        // An empty box list is only logged; ending the task still goes on, and with no boxes the
        // wait check below passes.
        if (boxlist.isEmpty()) {
            afterdispatchthen_990_tryEndTask_log(robot, "WARNING: boxlist.isEmpty")
        }

        val task = robot.task()

        // Until the order is marked complete, a live alert is raised on every pass and the task
        // stays open.
        if (!task.completed()) {
            EventBusService.raise(
                LiveAlertMsg(
                    Msg = "运单 ${task.taskId} 尚未标记[下单完成]",
                    Level = 4213,
                    SourceName = this::class.java.simpleName,
                    WorkerId = robot.robotId,
                    SceneId = robot.info.sceneId
                )
            )
            return afterdispatchthen_990_tryEndTask_log(robot, "return !task.completeflag")
        }

        val oldboxset = boxlist.mapNotNull { it.boxcode }.toSet()
        val newboxlist = IOSwapOrderTrackingService.getAppendList(task.taskId)
        // Any appended box code not yet in this task's box list keeps the task open until those
        // boxes are added.
        if (newboxlist.any { !oldboxset.contains(it) }) {
            return afterdispatchthen_990_tryEndTask_log(robot, "return more box appended")
        }

        // The task waits while any box is not yet done.
        val box = boxlist.firstOrNull { !toCheckBoxDone(robot, it) }
        if (box != null) {
            return afterdispatchthen_990_tryEndTask_log(robot, "return waiting box=${box.boxcode}")
        }

        val event = IOSwapBeforeEndingTask(robot, boxlist)
        raise("beforeEndingTask", event)
        if (event.cancelled) {
            return afterdispatchthen_990_tryEndTask_log(
                robot,
                "return IOSwapBeforeEndingTask.cancelled"
            )
        }

        val endlog = "${AgvActionFlag.EndTask} ${robot.taskid()}"
        // The EndTask task log is the guard against ending twice: afterTaskDone is raised only
        // when saving it succeeds.
        if (!robot.savetasklog(endlog)) {
            return afterdispatchthen_990_tryEndTask_log(robot, "return failed endlog")
        }
        afterdispatchthen_990_tryEndTask_log(robot, "passed taskid=" + robot.taskid())
        robot.raise("afterTaskDone")
    }

}
