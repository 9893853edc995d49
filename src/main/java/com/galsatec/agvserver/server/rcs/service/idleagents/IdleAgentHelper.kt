/*
 * Finds robots that are reported offline while standing away from every map point, and cancels
 * their current task. run installs a hook once; the hook raises afterdispatch for each dispatched
 * robot. afterDispatchThen_100_DetectShutdownOutside checks the robot's scene, whether its state
 * is current, its offline flag and its position. If all pass, it raises afterRobotShutdownOutside,
 * which carries the robot to afterRobotShutdownOutsideThen_100_AutoCancelTask.
 */
package com.galsatec.agvserver.server.rcs.service.idleagents

import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.dutystate.CancelDutyRequest
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object IdleAgentHelper : Runnable
{
    // Guards run so the hook is installed at most once, even when run is called from several
    // threads.
    private val runflag = AtomicBoolean(false)

    private fun info(robotId: Long, method: String, msg: Any?="called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this.javaClass.simpleName, method, msg)
    }

    // Passes the event name and arguments to EventHelper.raise, with this object as the source.
    fun raise(e: String, vararg args: Any?)
    {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // Only the first caller flips the flag from false to true; every later call returns
        // without adding a second hook.
        if(!runflag.compareAndSet(false, true)) return
        EventBusService.hook(DefaultEventLoop::class) {
            raise("afterdispatch", it.robot)
        }
    }

    /**
     * 故障车自动离线
     */
    fun afterDispatchThen_100_DetectShutdownOutside(robot: SmartAgv2403)
    {
        val scene = robot.scenemodel()
        // A robot with no loaded scene has no points to measure against, so it is skipped.
        if(scene == SceneModel.empty) return
        if(!robot.isStateUpToDate()) return
        val OUTSIDE_METERS = 1.0 //robot与地图之间的最小欧氏距离
        if (isRobotShuttingDown(robot) && isRobotOutsideScene(robot, OUTSIDE_METERS, scene)) {
            val key = "rcs:robot:shutdown:outside:${robot.robotId}"
            // The event passes only when setexnx returns true for this robot's key. If
            // RedisService.instance() is null, the comparison is false and no event is raised.
            if (RedisService.instance()?.setexnx(key, "1", 30) == true) {
                raise("afterRobotShutdownOutside", robot)
            }
        }
    }

    /**
     * 故障车自动取消任务
     */
    fun afterRobotShutdownOutsideThen_100_AutoCancelTask(robot: SmartAgv2403)
    {
        val task = robot.task()
        // With no task there is nothing to cancel; this case is logged so it can be traced.
        if(task.isempty()) {
            log(robot, "return task.isempty")
            return
        }
        log(robot, "task=${task.taskId} ${task.modelCode}")
        // The cancel request names SystemCaller.rcs as its caller.
        robot.toCancelTask(CancelDutyRequest(robot, task.taskId, SystemCaller.rcs))
    }

    /**
     * 车辆是否关机
     */
    private fun isRobotShuttingDown(robot: SmartAgv2403): Boolean {
        val state = robot.robotstate()
        // A null robot state compares unequal to the offline code, so the robot counts as not
        // shutting down.
        return state?.chasStateFlag == ChasStateFlag.offline.code
    }

    /**
     * 车辆是否在外面
     */
    private fun isRobotOutsideScene(robot: SmartAgv2403, OUTSIDE_METERS: Double, scene: SceneModel): Boolean {
        val x = robot.posx()
        val y = robot.posy()
        // The check is skipped only when both coordinates are under 1.0; for example (0.5, 20) is
        // still checked.
        if (x < 1.0 && y < 1.0) return false //坐标接近原点时不做判断
        val miss = OUTSIDE_METERS * 3 //先过滤出来3米以内的点数
        // A square box of side 2*miss, centred on the robot, cheaply narrows the points before
        // exact distances are computed. With the robot at (10,10) and miss=3, only points with x
        // and y in [7,13] are kept.
        val pl = scene.pointMap.values.filter {
            (x - miss <= it.x && it.x <= x + miss) && (y - miss <= it.y && it.y <= y + miss)
        }
        if (pl.isEmpty()) return true
        // The robot is outside only if every nearby point is at least OUTSIDE_METERS away. For
        // example, a point at (10.5,10) lies 0.5 from (10,10), so the result is false.
        return pl.all { PointHelper.getPoint2PointDistance(it.x, it.y, x, y) >= OUTSIDE_METERS }
    }

    // Every message is written under the auto-cancel method name in the robot table, whichever
    // caller logs it.
    private fun log(robot: SmartAgv2403, msg: Any?)
    {
        info(robot.robotId, "afterRobotShutdownOutsideThen_100_AutoCancelTask", msg)
    }
}
