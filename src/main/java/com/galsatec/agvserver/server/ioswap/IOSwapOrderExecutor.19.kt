package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.alertcenter.planning.PlanningErrors
import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.constant.WMSNotifyFlag
import com.galsatec.agvserver.server.continuing.ContinuingSwitchRobotEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterSentRaiseAlarmCmdEvent
import com.galsatec.agvserver.server.ibox.shensi.BeforeIBOXCancelledEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeEndingTask
import com.galsatec.agvserver.server.ioswap.event.WmsNotifyFailedEvent
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.agvcmd.RaiseAlarmCmd
import com.galsatec.agvserver.server.rcs.event.BeforeTaskCancelEvent
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import com.galsatec.agvserver.server.staticrules.rules.Rule74DualDepthChecking
import com.galsatec.agvserver.server.staticrules.rules.Rule75LiftBeforeParking
import com.galsatec.agvserver.server.staticrules.rules.Rule92IgnoreWmsFailure
import com.galsatec.common.Helpers
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder

import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object IOSwapOrderExecutor : Runnable {
    private val cacheNotifyFailed: Cache<Long, SizeLimitedLinkedQueue<WmsNotifyFailedAlarmLog>> =
        CacheBuilder.newBuilder().build()

    fun toCheckBoxDone(robot: SmartAgv2403, box: IOSwapBox): Boolean {
        val controllogs = getControlLogs(robot)
        val notifylogs = getIONotifyLogs(robot)
        if (box.boxcode.isNullOrBlank()) {
            toCheckBoxDone_log(robot, "return invalid boxcode: $box")
            return false
        }

        // The taking notify must have succeeded before the box can count as done when the source
        // cell has an inter server.
        if (hasInterServer(robot, box.srccellid, box.srcalias) &&
            !notifylogs.succeeded(box.boxid(), IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside)) {
            toCheckBoxDone_log(robot, "return not notified taking " + box.boxid())
            return false
        }

        //任务根据埋点日志来判断状态，看状态是否已经完成
        if (Rule92IgnoreWmsFailure.cachedlist.bysceneid(robot.info.sceneId)
                .none { it.enabled } &&
            WmsResponseService.failed(robot.robotId, box) &&
            !hasAlarmLog(robot.robotId, box.boxid())
        ) {
            raise("afterWmsNotifyFailedEvent", WmsNotifyFailedEvent(robot, box))
            toCheckBoxDone_log(robot, "WARNING failed notify wms " + box.boxid())
            return false
        }

        if (hasInterServer(robot, box.dstcellid, box.dstalias) &&
            !notifylogs.succeeded(box.boxid(), IOSwapOPFlag.ioswapputting, IOSwapOPFlag.puttinginside)
        ) {
            toCheckBoxDone_log(robot, "return not notified putting " + box.boxid())
            return false
        }

        if (!controllogs.succeeded(AgvActionFlag.PutBox, box.boxid())) {
            toCheckBoxDone_log(robot, "return not succeeded putting " + box.boxid())
            return false
        }

        //取箱和放箱后的 WMS 回调都必须有日志
        for (action in arrayOf(WMSNotifyFlag.AfterTakingBox, WMSNotifyFlag.AfterPuttingBox)) {
            val logkey = action.toString() + " " + box.boxid()
            if (!robot.hastasklog(logkey)) {
                toCheckBoxDone_log(robot, "return not notifying wms $logkey")
                return false
            }
        }

        return true
    }


    fun getWmsFailedAlarmLogs(robotid: Long): SizeLimitedLinkedQueue<WmsNotifyFailedAlarmLog> {
        return cacheNotifyFailed.get(robotid, Callable {
                // Each robot keeps at most 128 alarm logs; older entries drop out of the
                // size-limited queue, after which hasAlarmLog no longer sees them.
                SizeLimitedLinkedQueue<WmsNotifyFailedAlarmLog>(128)
            })
    }

    fun hasAlarmLog(robotid: Long, boxid: String): Boolean {
        return getWmsFailedAlarmLogs(robotid).queue().any { it.boxid == boxid }
    }

    fun afterWmsNotifyFailedEventThen_100_toRaiseAlarm(e: WmsNotifyFailedEvent) {
        val q = getWmsFailedAlarmLogs(e.robot.robotId)
        val bid = e.box.boxid()
        val log = q.queue().lastOrNull { it.boxid == bid }
        // A new alarm is sent when this box has no log yet or its latest log has expired, so a
        // lasting WMS failure re-alarms at most once per expiry period.
        if (log == null || log.expired()) {
            val cmd = RaiseAlarmCmd(
                PlanningErrors.WmsApiError.errcode, "WMS接口异常", e.robot.inccmdno()
            )
            afterWmsNotifyFailedEventThen_100_toRaiseAlarm_log(e, "box=$bid cmd=$cmd")
            e.robot.toSendRcsCmd(cmd as IRcsCmd)
            // The log is added after the command is queued, so hasAlarmLog sees this box on the
            // next check.
            q.add(WmsNotifyFailedAlarmLog(e.robot.robotId, bid))
            EventBusService.raise(AfterSentRaiseAlarmCmdEvent(e.robot, cmd, e))
        }
    }

    fun keyofWaitingForMoreBillsInfo(): String {
        return javaClass.simpleName + ".waitfor"
    }

    fun markofWaitingForMoreBills(robot: SmartAgv2403): WaitingForMoreBillsInfo {
        //任务变化时，重新开始计时
        val it = robot.require(keyofWaitingForMoreBillsInfo()) {
            WaitingForMoreBillsInfo(robot.taskid(), Helpers.nanos())
        }
        // The marker is stored on the robot and reused across calls, so when the task id changes
        // the timer restarts; otherwise a new task would inherit an already expired wait.
        if (it.taskid != robot.taskid()) {
            it.taskid = robot.taskid()
            it.resetUpdateTime()
        }
        return it
    }

    fun isDualDepthScene(sceneId: Long): Boolean {
        return Rule74DualDepthChecking.cachedlist.bysceneid(sceneId).isNotEmpty()
    }

    ///双深场景物理层数的高 slot 运行时不在任务里使用
    fun effectiveMaxLayer(robot: SmartAgv2403): Int {
        // A dual-depth scene reserves one layer, floored at one: maxLayer 4 gives 3, maxLayer 1
        // gives 1.
        val reserved = if (isDualDepthScene(robot.info.sceneId)) 1 else 0
        return (robot.info.maxLayer - reserved).coerceAtLeast(1)
    }

    fun isWaitingForMoreLDBills(robot: SmartAgv2403): Boolean {
        val task = robot.task()
        if (!Rule39WaitToMergeLaterBills.atIOArea(robot)) {
            isWaitingForMoreLDBills_log(robot, "return !rule39.atIOArea")
            return false
        }

        val stackList = robot.robotstate().stacklist()
        // A stack list with no blank slot is full, so there is no room to wait for more bills.
        if (stackList.none { it.isBlank() }) { //全满
            isWaitingForMoreLDBills_log(robot, "return stack full")
            return false
        }

        val gMaxLayer = effectiveMaxLayer(robot)
        // Occupied slots are compared with the effective layer count, so in a dual-depth scene the
        // reserved top slot is never waited for.
        if (stackList.count { !it.isBlank() } >= gMaxLayer) {
            isWaitingForMoreLDBills_log(robot, "return stackList.count >= model.maxLayer($gMaxLayer)")
            return false
        }

        val posx = robot.posx()
        val posy = robot.posy()
        val rulelist = Rule39WaitToMergeLaterBills.cachedlist.bysceneid(robot.info.sceneId)
        for (rule in rulelist) {
            if (rule.hit(posx, posy)) {
                val seconds = rule.seconds
                if (seconds <= 0) {
                    isWaitingForMoreLDBills_log(robot, "return rule39.seconds <= 0")
                    return false
                }

                val shelf = rule.shelflist.firstOrNull { it.area.covers(posx, posy) }
                if (shelf == null) {
                    isWaitingForMoreLDBills_log(robot, "return rule39.shelf == null")
                    return false
                }

                // An empty currentbizlist accepts any task; otherwise the task's bizflag must be
                // listed.
                if (shelf.currentbizlist.isNotEmpty() && !shelf.currentbizlist.contains(task.bizflag)) {
                    isWaitingForMoreLDBills_log(robot, "return rule39.shelf.currentbizlist !contains ${task.bizflag}")
                    return false
                }

                // The rule's seconds are converted to nanos and floored at one second; with
                // seconds = 30 the window is 30_000_000_000 ns, measured from when the current
                // task was first marked.
                val overtime = TimeUnit.SECONDS.toNanos(seconds.toLong().coerceAtLeast(1L))
                val waiting = !markofWaitingForMoreBills(robot).expired(overtime)
                isWaitingForMoreLDBills_log(robot, "seconds=$seconds waiting=$waiting task=${task.taskId}")
                return waiting
            }
        }

        isWaitingForMoreLDBills_log(robot, "return default no waiting, me.taskid=" + task.taskId)
        return false
    }

    fun beforeEndingTaskThen_100_tryWaitForLaterBills(event: IOSwapBeforeEndingTask) {
        // An earlier handler has already cancelled ending the task, so the decision is kept.
        if (event.cancelled) return
        event.cancelled = isWaitingForMoreLDBills(event.robot)
        if (event.cancelled) beforeEndingTaskThen_100_tryWaitForLaterBills_log(event, "cancelled")
        // The event is raised again so later handlers see whether ending was cancelled.
        EventBusService.raise(event)
    }

    //任务结束前，把提升机复位到 rule75 指定的高度和角度
    fun beforeEndingTaskThen_110_resetLiftHeight(event: IOSwapBeforeEndingTask) {
        // No lift command is sent while the task end is held back for more bills.
        if (event.cancelled) return

        val robot = event.robot
        val rule = Rule75LiftBeforeParking.ruleOf(robot.info)
        if (!rule.enabled) {
            beforeEndingTaskThen_110_resetLiftHeight_log(event, "return !rule75.enabled")
            return
        }

        // Only lift commands that succeeded, completed, returned status and belong to a task count
        // as the lift's last known position.
        val log = robot.historycmdlist().lastOrNull {
            val cmd1 = it.cmd
            if (cmd1 !is LiftRevolveCmd) return@lastOrNull false
            return@lastOrNull cmd1.isSucceeded && cmd1.isCompleted && cmd1.isRetStatus() && cmd1.isTaskMsg()
        }
        if (log != null) {
            val cmd1 = log.cmd as LiftRevolveCmd
            val heightDiff = abs(cmd1.liftHigh - rule.height)
            val yawDiff = abs(cmd1.revolveYaw - rule.yaw)
            val seconds = Helpers.nanos() - log.timenanos
            // The lift is left alone only when the last successful task lift command already
            // matches rule75 within 0.1 in height and 0.01 in yaw and was sent less than
            // rule.seconds ago; any other case sends a fresh command.
            if (heightDiff < 0.1 && yawDiff < 0.01 && seconds < Duration.ofSeconds(rule.seconds).toNanos()) {
                beforeEndingTaskThen_110_resetLiftHeight_log(event, "return rule75.seconds=${rule.seconds}")
                return
            }
        }

        val cmd = LiftRevolveCmd(rule.height, rule.yaw, 0, robot.inccmdno())
        beforeEndingTaskThen_110_resetLiftHeight_log(event, "cmd=$cmd")
        robot.toSendRcsCmd(cmd as IRcsCmd)
    }

    fun handleBeforeTaskCancelEvent(e: BeforeTaskCancelEvent) {
        val robot = e.robot
        val task = e.task
        if (task.modelCode != TaskModelCode.ioswap.code) return

        val controllogs = this.getControlLogs(robot)
        val boxlist = this.getBoxList(robot)
        val scene = robot.scenemodel()

        when (e.caller) {
            SystemCaller.wms -> {
                reportUndoneBoxesAsCancelled(boxlist, controllogs, robot, scene, task, e)
            }
            SystemCaller.rcs -> {
                // When the robot is carrying nothing, the task either continues on another robot
                // or reports its undone boxes cancelled, depending on the environment flag.
                if (isChasEmpty(boxlist, controllogs)) {
                    if (RCSEnv.RCS_ENABLE_EMPTYCHAS_AUTO_CONTINUE) {
                        val event = ContinuingSwitchRobotEvent(robot, task, boxlist)
                        // The continuation event is raised asynchronously so the cancel handling
                        // is not blocked.
                        Helpers.launch { EventBusService.raise(event) }
                    }
                    else reportUndoneBoxesAsCancelled(boxlist, controllogs, robot, scene, task, e)
                }
                else if (!RCSEnv.WMS_ENABLE_GET_TRANSFER_LOCATIONS) {
                    reportUndoneBoxesAsCancelled(boxlist, controllogs, robot, scene, task, e)
                }
            }
        }

        val requestlogs = getiorequestlogs(robot)
        // An ibox box is reported when its taking or putting request succeeded but the matching
        // take or put action did not.
        val iboxlist = boxlist.filter {
            (it.srcshelfname?.startsWith("ibox", true) == true &&
                requestlogs.succeeded(IOSwapOPFlag.ioswaptaking, it.boxid()) &&
                !controllogs.succeeded(AgvActionFlag.TakeBox, it.boxid())) ||
                (it.dstshelfname?.startsWith("ibox", true) == true &&
                    requestlogs.succeeded(IOSwapOPFlag.ioswapputting, it.boxid()) &&
                    !controllogs.succeeded(AgvActionFlag.PutBox, it.boxid()))
        }
        // The event is raised even when the list is empty.
        EventBusService.raise(BeforeIBOXCancelledEvent(robot, iboxlist))
    }
}
