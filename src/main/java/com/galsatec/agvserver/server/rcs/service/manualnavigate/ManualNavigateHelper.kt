/*
 * Runs manual-navigate tasks for a robot. run hooks DefaultEventLoop so that every loop raises an
 * "afterDispatch" event carrying the robot. The two afterDispatchThen handlers each require the
 * robot to be ready for the manualnavigate model and to have a non-empty pose. The move handler
 * sends the robot toward its task's destination point while it is elsewhere. The end handler, once
 * the robot stands on that point, saves an end log and raises "afterTaskDone". All steps log to
 * the robot table.
 */
package com.galsatec.agvserver.server.rcs.service.manualnavigate

import com.galsatec.agvserver.server.alertcenter.planning.AgvPoseInvalidHelper
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object ManualNavigateHelper : Runnable {
    /** 只启动一次的标记 */
    private val runflag = AtomicBoolean(false)

    /**
     * Writes one Influx row keyed by robot id, with the class name and the calling step as tags.
     */
    private fun info(robotId: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
    }

    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // compareAndSet lets only the first call register the hook, so repeated run calls never
        // add a second dispatcher.
        if (!runflag.compareAndSet(false, true)) return
        /** 每次事件循环后派发 afterDispatch */
        EventBusService.hook(DefaultEventLoop::class) {
            raise("afterDispatch", it.robot)
        }
    }

    /** 尝试开始导航移动任务 */
    fun afterDispatchThen_140100_TryNavigateMove(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.manualnavigate)) return
        val robotstate = robot.robotstate ?: return
        val scene = robot.scenemodel()
        val pos = robot.pos()
        // A null or empty pose raises the pose-invalid alert for this class; a usable pose closes
        // it, as in the next steps.
        if (pos == null || pos.isEmpty()) {
            AgvPoseInvalidHelper.raise(robot, javaClass.simpleName, 61)
            logMove(robot, "return pos null")
            return
        }
        AgvPoseInvalidHelper.close(robot)
        val dst = scene.pointOf(robot.task().dstlocid)
            ?: run {
                logMove(robot, "return dst null")
                return
            }
        // Already on the destination, so nothing is sent; the end handler finishes the task.
        if (pos.pointId == dst.pointId) {
            logMove(robot, "return pos == dst")
            return
        }
        logMove(robot, "moving from $pos to $dst")
        robot.setTargetPoint(scene, pos, dst)
    }

    /** 尝试结束任务 */
    fun afterDispatchThen_141100_TryNavigateEnd(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.manualnavigate)) return
        val robotstate = robot.robotstate() ?: return
        val scene = robot.scenemodel()
        val pos = robot.pos()
        if (pos == null || pos.isEmpty()) {
            AgvPoseInvalidHelper.raise(robot, javaClass.simpleName, 93)
            logEnd(robot, "return pos null")
            return
        }
        AgvPoseInvalidHelper.close(robot)
        val dst = scene.pointOf(robot.task().dstlocid)
            ?: run {
                logEnd(robot, "return dst null")
                return
            }
        // Only a robot standing on the destination point goes on to end the task.
        if (pos.pointId != dst.pointId) {
            logEnd(robot, "return pos != dst")
            return
        }
        val endLog = robot.gentaskendlog(true)
        // If the log is not saved, afterTaskDone is not raised, so the task stays open and the
        // check repeats on the next dispatch.
        if (!robot.savetasklog(endLog)) {
            logEnd(robot, "return failed end log")
            return
        }
        logEnd(robot, "ending taskid=${robot.taskid()} dst=$dst")
        robot.raise("afterTaskDone")
    }

    private fun logMove(robot: SmartAgv2403, msg: Any) =
        info(robot.robotId, "TryNavigateMove", msg)

    private fun logEnd(robot: SmartAgv2403, msg: Any) =
        info(robot.robotId, "TryNavigateEnd", msg)
}
