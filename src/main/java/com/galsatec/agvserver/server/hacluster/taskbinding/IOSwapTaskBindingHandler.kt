/*
 * Replays an IOSwap task's box history onto a robot after restart. For each box with a box code,
 * it asks AgvStateRestoreService whether the box was taken and then put, and
 * WmsResponseLoggingService whether the WMS was notified. Confirmed steps are marked succeeded in
 * the executor's control and notify logs, and WMS notifications are also written to the robot's
 * task log. Each decision is logged to the robot Influx table through logHandle.
 */
package com.galsatec.agvserver.server.hacluster.taskbinding

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.constant.WMSNotifyFlag
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.hacluster.AgvStateRestoreService
import com.galsatec.agvserver.server.hacluster.WmsResponseLoggingService
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapDataService
import com.galsatec.agvserver.server.ioswap.IOSwapOPFlag
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/** 货对货（IOSwap）重启绑定：按 taskid 重放取箱 / 放箱及其通知状态，并记录诊断日志。 */
object IOSwapTaskBindingHandler : ITaskBindingHandler {

    fun log(robotid: Long, method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)
    }

    override fun model(): TaskModelCode = TaskModelCode.ioswap

    override fun handle(robot: SmartAgv2403, task: TaskInfo) {
        val boxlist = IOSwapDataService.instance().loadboxlist(task.taskId)
        if (boxlist.isEmpty()) return

        val clogs = IOSwapOrderExecutor.getControlLogs(robot)
        val nlogs = IOSwapOrderExecutor.getIONotifyLogs(robot)

        // Checks run per box in this order: take, take notifications, put, put notifications. A
        // box never taken stops at the first check, and a box never put skips both
        // put-notification checks.
        boxlist.forEach { b: IOSwapBox ->
            val boxid = b.boxid()
            // Control and notify logs are keyed by boxid(), while the restore and WMS lookups use
            // boxcode, so a box without a boxcode is skipped before any lookup.
            val iid = b.boxcode ?: return@forEach

            if (!AgvStateRestoreService.hasTakenBox(robot, task.taskId, iid)) {
                logHandle(robot, "never taking $boxid")
                return@forEach
            }

            logHandle(robot, "succ taken $boxid")
            clogs.succeed(AgvActionFlag.TakeBox, boxid)

            // Internal notify state is looked up by task id and item id, while the WMS response
            // check below uses the robot id and rgstaskid.
            if (AgvStateRestoreService.hasNotifyTaking(task.taskId, b.itemid)) {
                logHandle(robot, "notified taking $boxid")
                nlogs.succeed(IOSwapOPFlag.ioswaptaking, boxid)
            }
            if (WmsResponseLoggingService.hasNotifiedTakingBox(robot.robotId, b.rgstaskid, iid)) {
                val takelog = "${WMSNotifyFlag.AfterTakingBox} ${b.boxid()}"
                logHandle(robot, takelog)
                robot.savetasklog(takelog)
            }

            if (!AgvStateRestoreService.hasPuttedBoxAfterTaking(robot, task.taskId, iid)) return@forEach
            logHandle(robot, "succ putted $boxid")
            clogs.succeed(AgvActionFlag.PutBox, boxid)

            if (AgvStateRestoreService.hasNotifyPutting(task.taskId, b.itemid)) {
                logHandle(robot, "notified putting $boxid")
                nlogs.succeed(IOSwapOPFlag.ioswapputting, boxid)
            }
            if (WmsResponseLoggingService.hasNotifiedPuttingBox(robot.robotId, b.rgstaskid, iid)) {
                val putlog = "${WMSNotifyFlag.AfterPuttingBox} ${b.boxid()}"
                logHandle(robot, putlog)
                robot.savetasklog(putlog)
            }
        }
    }

    private fun logHandle(robot: SmartAgv2403, msg: Any?) = log(robot.robotId, "handle", msg)
}
