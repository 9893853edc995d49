/*
 * Moves one robot along a list of points as a chain of steps, each raising the event that the next
 * public method's name starts with. The points are merged by angle into key turning points. For
 * each key point the robot is first turned to face it by a rotate command, then driven to it by a
 * forward command. The command in flight is polled every 100 ms. keyPointIndex, mNextPoint and
 * mRobotInfo carry state between steps. Passing the last key point sets the success flag; a failed
 * robot lookup or a failed command sets the failed flag.
 */
package com.galsatec.agvserver.server.rcs.schedule

import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotMonitor
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.SceneHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToLong
import org.slf4j.LoggerFactory

class MoveTask(val robotId: Long, val scene: SceneModel, val pointList: List<PointModel>, val parentLocker: String)
{
    companion object
    {
        val logger = LoggerFactory.getLogger(javaClass.simpleName)
        // Starts at the value of Helpers.now() and is incremented once per instance. That gives
        // each task its own handle for the locker name and the log prefix.
        val handles = AtomicLong(Helpers.now())
    }

    private val handle = handles.incrementAndGet()
    /**
     * Starts at -1 so the first increment in afterMergePointsThenSetNextKeyPoint selects index 0.
     */
    private var keyPointIndex: Int = -1
    private var keyPointList: List<PointModel> = listOf()

    val locker = "MoveTask-$handle"

    val isSuccess get() = bSuccessFlag
    private var bSuccessFlag = false

    val isFailed get() = bFailedFlag
    private var bFailedFlag = false

    /**
     * Reads keyPointList at the current keyPointIndex, so the index must be between 0 and size -
     * 1.
     */
    private fun nextTurningPoint() = keyPointList[keyPointIndex]


    private fun info(msg: Any?)
    {
        if (logger.isInfoEnabled)
        {
            if (msg != null)
                logger.info("<${javaClass.simpleName}-${handle}> ${msg}")
        }
    }

    // Each step hands over to the next one by raising an event on this task
    private fun raise(e: String, vararg args: Any?)
    {
        info("raise $e")
        EventHelper.raise(this, e, *args)
    }

    private var bStartFlag = false
    fun start()
    {
        // Makes a second call to start a no-op, so the step chain is only begun once per instance.
        if (bStartFlag)
            return
        bStartFlag = true

        info("start robotId=$robotId pointList=$pointList locker=$parentLocker")
        Helpers.launch {
            raise("afterStart")
        }
    }

    fun afterStartThenRelockCar()
    {
        info("RelockCar")
        raise("afterLockingCar")
    }

    fun afterLockingCarThenMergePoints()
    {
        info("afterLockingCarThenMergePath")
        val pathList = PointHelper.mergePathByAngle(pointList)
        // keyPointList is filled here and is never changed afterwards. Every later step walks it
        // by keyPointIndex.
        keyPointList = PointHelper.getTurningPoints(pathList)
        info("afterLockingCarThenMergePoints, keyPointList=$keyPointList")

        raise("afterMergePoints")
    }

    fun afterMergePointsThenSetNextKeyPoint()
    {
        info("afterMergePointsThenSetNextKeyPoint")
        ++keyPointIndex
        raise("afterSetNextKeyPoint")
    }

    private var mNextPoint = PointModel(0.0, 0.0)
    fun afterSetNextKeyPointThenSetTargetPoint()
    {
        info("afterRelockPointsThenSetNextPoint")
        mNextPoint = nextTurningPoint()
        raise("afterSetTargetPoint")
    }

    private var mInitialState = RobotMonitor()
    private var mRobotInfo = RobotInfo()
    fun afterSetTargetPointThenCreateAngleTask()
    {
        info("CreateAngleTask $mNextPoint")
        val robot = RobotInfo.getByRobotID(robotId)
        if (robot == null)
        {
            info("CreateAngleTask, RobotInfo.getByRobotID failed")
            raise("afterTaskFailed")
            return
        }
        // Kept because getMaxSpeedLimit reads it in the forward step, which in this chain only
        // runs after this step.
        mRobotInfo = robot
        val monitor = RobotMonitor.getByRobotID(robotId)
        if (monitor == null)
        {
            info("CreateAngleTask, RobotMonitor.getByRobotID failed")
            raise("afterTaskFailed")
            return
        }

        // Only the first snapshot with a positive taskid is kept. Until then each run of this step
        // replaces mInitialState with the current monitor.
        if (mInitialState.taskid <= 0L)
            mInitialState = monitor

        with(mNextPoint) {
            val dist = PointHelper.getDistance(monitor.posX, monitor.posY, x, y)
            // The robot is already within MaxXY of the key point, so both rotating and driving are
            // skipped and the chain moves on to the next key point.
            if (dist <= RobotTolerance.MaxXY.value)
            {
                raise("afterForwardSuccess")
                return
            }

            val p2pAngle = PointHelper.getP2PAngle(monitor.posX, monitor.posY, x, y)
            // The gap is the absolute difference between the chassis heading and the bearing to
            // the target. When it is within MaxAngle, no rotation is sent and the forward step
            // runs directly.
            val dAngle = abs(monitor.chasOrientation - p2pAngle)
            if (dAngle <= RobotTolerance.MaxAngle.value)
            {
                raise("afterAngleSuccess")
                return
            }

            val cmd = ChasRotateCmd(withTray = true, angle = p2pAngle)
            info("CreateAngleTask, (${monitor.posX}, ${monitor.posY}) to (${x}, ${y}), cmd=$cmd")

            val task = OneStepTask(cmd)
            task.start(robotId)
            raise("afterStartAngleTask", task)
        }
    }

    fun afterStartAngleTaskThenWatchAngleTask(task: OneStepTask)
    {
        info("WatchAngleTask $task")
        // The callback runs every 100 ms. It returns true to keep polling and false once the
        // command has failed or succeeded.
        TimerService.timer(TimeUnit.MILLISECONDS.toMillis(100))
        {
            if (task.isFailed)
            {
                // The next event is raised inside Helpers.launch rather than inside the timer
                // callback itself.
                Helpers.launch { raise("afterTaskFailed") }
                return@timer false
            }
            if (task.isSuccess)
            {
                Helpers.launch { raise("afterAngleSuccess") }
                return@timer false
            }
            return@timer true
        }
    }

    private var mForwardPoint = PointModel(0.0, 0.0)
    private var mForwardSeconds = 0L
    fun afterAngleSuccessThenCreateForwardTask()
    {
        info("CreateForwardTask $mNextPoint")
        val monitor = RobotMonitor.getByRobotID(robotId)
        if (monitor == null)
        {
            info("CreateForwardTask, RobotMonitor.getByRobotID failed")
            raise("afterTaskFailed")
            return
        }

        with(mNextPoint)
        {
            // Recorded before the distance check, so it holds the current key point even when no
            // forward command is sent.
            mForwardPoint = this
            val dist = PointHelper.getDistance(monitor.posX, monitor.posY, x, y)
            if (dist <= RobotTolerance.MaxXY.value)
            {
                raise("afterForwardSuccess")
                return
            }

            val speed = getMaxSpeedLimit(monitor.posX, monitor.posY, x, y)

            val cmd = ChasForwardCmd(x, y, speed)
            info("CreateForwardTask, cmd=$cmd, speed=$speed")

            // Expected drive time is distance divided by speed plus two speed-up allowances. For
            // example, 3 m at 0.5 m/s with SpeedUPSeconds = 1 gives 6 + 2 = 8 seconds.
            mForwardSeconds =
                    (dist * (1 / cmd.speed) + RobotTolerance.SpeedUPSeconds.value * 2).roundToLong()

            val task = OneStepTask(cmd)
            // Carries the target point and is raised before the forward command is started.
            raise("beforeStartForwardTask", this)
            task.start(robotId)
            raise("afterStartForwardTask", task)
        }
    }

    /**
     * The cap is the robot's maxSpeed divided by 1000, for example 1500 gives 1.5 m/s. With
     * crossed paths limited to 1.2 and 0.8 m/s, the result is min(0.8, 1.5) = 0.8. With no crossed
     * paths, the result is 1.5.
     */
    private fun getMaxSpeedLimit(x0: Double, y0: Double, x1: Double, y1: Double): Double
    {
        val limit = mRobotInfo.maxSpeed.toDouble() / 1000
        val pathList = SceneHelper.getInterPathList(scene, x0, y0, x1, y1)
        if (pathList.isEmpty())
            return limit
        var speedLimit = pathList.first().maxSpeedMPS
        for (path in pathList)
        {
            val speed = path.maxSpeedMPS
            speedLimit = min(speedLimit, speed)
        }
        return speedLimit.coerceAtMost(limit)
    }

    fun afterStartForwardTaskThenWatchForwardTask(task: OneStepTask)
    {
        info("WatchForwardTask")
        TimerService.timer(TimeUnit.MILLISECONDS.toMillis(100))
        {
            if (task.isFailed)
            {
                Helpers.launch { raise("afterTaskFailed") }
                return@timer false
            }
            if (task.isSuccess)
            {
                Helpers.launch { raise("afterForwardSuccess") }
                return@timer false
            }
            return@timer true
        }
    }

    /**
     * Advances past the key point just reached. After the last one the whole move succeeds;
     * otherwise the chain loops back to target the next key point.
     */
    fun afterForwardSuccessThenSetNextKeyPoint()
    {
        info("afterForwardSuccessThenSetNextPath")
        ++keyPointIndex
        if (keyPointIndex >= keyPointList.size)
            raise("afterTaskSuccess")
        else
            raise("afterSetNextKeyPoint")
    }

    /**
     * Callers see the result through isSuccess. afterTaskEnd is raised on both the success and the
     * failure branch.
     */
    fun afterTaskSuccessThenMarkSuccessFlag()
    {
        info("MarkSuccessFlag")
        bSuccessFlag = true
        raise("afterTaskEnd")
    }

    fun afterTaskFailedThenMarkFailedFlag()
    {
        info("MarkFailedFlag")
        bFailedFlag = true
        raise("afterTaskEnd")
    }
}
