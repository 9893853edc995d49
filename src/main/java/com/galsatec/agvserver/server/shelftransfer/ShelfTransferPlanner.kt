/*
 * Drives transfer tasks for each robot from a per-robot event loop. Each DefaultEventLoop event
 * first runs a beforeDispatch phase, which can hold the robot while a reset-position command is
 * outstanding. It then runs an afterDispatch phase that reports pick and drop, picks a movement
 * goal from the moving rules, sends take-up and put-down commands and ends the task. Choosing a
 * goal raises afterUpdatingGoal, whose handlers bind, call, close and unbind lifts and relocalise
 * a robot inside a lift into another scene. Hooked handlers turn the tray so a carried shelf
 * matches the path's shelf direction, and keep transfer tasks alive across scene changes. Progress
 * between ticks lives only in cached ResetPositionLog, LiftRevolveLog, ReleaseLog and NotifyLog
 * entries, and run() must be called once for the hooks to exist.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.alertcenter.planning.AgvPoseInvalidHelper
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskTransfer
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.event.AfterPuttingBoxEvent
import com.galsatec.agvserver.server.event.AfterTakingBoxEvent
import com.galsatec.agvserver.server.event.BeforeCancellingTaskWhenSceneChangedEvent
import com.galsatec.agvserver.server.event.BeforeChasRotateEvent
import com.galsatec.agvserver.server.event.BeforeResetRobotStateWhenSceneChangedEvent
import com.galsatec.agvserver.server.event.BeforeTransferEndEvent
import com.galsatec.agvserver.server.event.BeforeTransferGoalChangedEvent
import com.galsatec.agvserver.server.lift.DefaultLiftCallService
import com.galsatec.agvserver.server.lift.LiftBindingService
import com.galsatec.agvserver.server.lift.LiftPointService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pubsub.model.lift.LiftActions
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.LiftControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ResetPositionCmd
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.agvserver.server.shelftransfer.movingrules.IMovingRule
import com.galsatec.agvserver.server.shelftransfer.movingrules.MovingPolicy
import com.galsatec.agvserver.server.shelftransfer.movingrules.MovingState
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Singleton whose only own state is the run flag; every handler reads robot, task, scene and log
 * state fresh on each call, so the same object serves every robot.
 */
object ShelfTransferPlanner: Runnable {

    /**
     * Set by the first run() call through compareAndSet so the event hooks are registered at most
     * once; later calls see true and return without hooking again.
     */
    private val runflag = AtomicBoolean(false)

    // shelf direction codes that accept either of two opposite board angles
    private const val ShelfDirectionCompat0Or180 = 100
    /**
     * Direction code meaning the shelf may face 90 or 270 degrees; any code other than these two
     * constants is read as a single angle in degrees.
     */
    private const val ShelfDirectionCompat90 = 200

    /**
     * Writes to the robot Influx table keyed by robot id, with the class's simple name as source,
     * m as the step tag and s as the detail, which defaults to "called".
     */
    private fun log(robot: SmartAgv2403, m: String, s: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robot.robotId, this.javaClass.simpleName, m, s)
    }

    /**
     * Overload so the rotate handler can log straight from its event; it forwards to the
     * robot-based log.
     */
    private fun log(e: BeforeChasRotateEvent, m: String, s: Any?) {
        log(e.robot, m, s)
    }

    /**
     * Raises a named event through EventHelper with this object as sender; the handlers below
     * whose names start with the event name followed by Then_ take exactly the argument list
     * passed here, e.g. "afterDispatch" with a robot and "afterUpdatingGoal" with an
     * AfterUpdatingGoalEvent.
     */
    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * Maps a shelf direction code from a path to the world board angles that satisfy it: 100 gives
     * [0, 180], 200 gives [90, 270], and any other code gives a one-element list holding that code
     * passed through normalize_degree_0to360. The result is never empty.
     */
    private fun acceptableBoardAngles(direction: Int): List<Double> {
        return when (direction) {
            ShelfDirectionCompat0Or180 -> listOf(0.0, 180.0)
            ShelfDirectionCompat90 -> listOf(90.0, 270.0)
            else -> listOf(PointHelper.normalize_degree_0to360(direction.toDouble()))
        }
    }

    /**
     * Returns the first acceptable angle whose absdeltaangle from boardWorld is within
     * maxAngleMiss, or null when none is; list order decides which is tested first, so for code
     * 100 it is 0 before 180. Example: code 200, board at 268 and maxAngleMiss 5: 90 misses, and
     * 270 is returned if absdeltaangle(268, 270) is 2.
     */
    private fun matchBoardAngle(direction: Int, boardWorld: Double, maxAngleMiss: Double): Double? {
        return acceptableBoardAngles(direction).firstOrNull { expected ->
            PointHelper.absdeltaangle(boardWorld, expected) <= maxAngleMiss
        }
    }

    /**
     * Picks the acceptable angle closest to the current board, used as the rotation target once
     * matchBoardAngle finds none in tolerance; on a tie the earlier angle wins because minByOrNull
     * keeps the first minimum. Example: code 100 with the board at 100 gives 180 when
     * absdeltaangle yields 100 to 0 and 80 to 180.
     */
    private fun nearestBoardAngle(direction: Int, boardWorld: Double): Double {
        val angles = acceptableBoardAngles(direction)
        return angles.minByOrNull { expected -> PointHelper.absdeltaangle(boardWorld, expected) } ?: angles.first()
    }

    /**
     * Registers the handlers below on the event bus; a second call returns at once because the
     * flag is already set. The beforeDispatch, afterDispatch, afterResetPosition and
     * afterUpdatingGoal handlers are not hooked here; their names match the event names passed to
     * raise.
     */
    override fun run() {
        if (!runflag.compareAndSet(false, true))
            return

        // Each DefaultEventLoop event carries one robot and drives one dispatch cycle for it
        // through handleDefaultEventLoop.
        EventBusService.hook(DefaultEventLoop::class, this::handleDefaultEventLoop)
        EventBusService.hook(BeforeChasMovingEvent::class, this::tryCorrectBoardBeforeChasMoving)
        EventBusService.hook(BeforeTransferGoalChangedEvent::class, this::tryCorrectBoardBeforeTransferGoalChanged)
        EventBusService.hook(BeforeTransferEndEvent::class, this::tryResetBoardOnTransferEnd)
        EventBusService.hook(BeforeChasRotateEvent::class, this::tryCorrectWithTrayBeforeChasRotate)
        EventBusService.hook(BeforeCancellingTaskWhenSceneChangedEvent::class, this::onBeforeCancellingTask)
        EventBusService.hook(BeforeResetRobotStateWhenSceneChangedEvent::class, this::onBeforeResetRobotState)
    }

    /**
     * Runs one dispatch cycle in two phases. Any beforeDispatch handler can set handled on the
     * shared BeforeDispatchEvent to skip the afterDispatch phase for this cycle;
     * tryWaitForResetPosition does so while a reset-position command is unconfirmed, which keeps
     * move, pick, drop and end handlers idle until the robot has been relocalised.
     */
    fun handleDefaultEventLoop(e: DefaultEventLoop) {
        val robot = e.robot

        val e0 = BeforeDispatchEvent(robot)
        raise("beforeDispatch", e0)

        // A veto lasts for this cycle only; the next DefaultEventLoop builds a fresh event, so
        // every check is repeated each time.
        if (e0.handled) {
            return
        }

        raise("afterDispatch", robot)
    }

    /**
     * Holds the robot while the last saved reset-position command is outstanding, and completes
     * the scene switch once it finishes. It lets dispatch go on when there is no log, the log is
     * already handled, another command was sent since, or the robot already reports the expected
     * scene. Otherwise it sets handled; when the chassis is idle it closes the log and raises
     * afterResetPosition only if the command succeeded, so a failed reset frees the robot next
     * cycle without switching scenes.
     */
    fun beforeDispatchThen_100_tryWaitForResetPosition(e: BeforeDispatchEvent) {
        val robot = e.robot

        // The log is written by trySwitchSceneInsideLift right before the command is sent; without
        // one there is nothing to wait for.
        val lastResetLog = ResetPositionLog.getCachedLog(robot.robotId) ?: return

        // The comparison treats command numbers as increasing, so a last acknowledged number below
        // the reset command's means the reset has not reached the robot. Example: reset taskNo 57
        // and lastReceivedCmdNO 56 keep dispatch blocked, even when the log is already handled.
        if (robot.robotstate().lastReceivedCmdNO() < lastResetLog.cmd.taskNo) {
            e.handled = true
            log(robot, "tryWaitForResetPosition", "WARNING pending reset-position cmd")
            return
        }

        if (lastResetLog.handled.get())
            return

        // tail() is the most recent history entry; when it is null, lastCmd is null and the
        // identity check below sees a different command.
        val lastCmdLog = robot.historycmdlist().tail()
        val lastCmd = lastCmdLog?.cmd

        // Identity comparison: the reset is waited on only while the very command object saved in
        // the log is still the latest one sent. Any later command means the reset was superseded,
        // so the log is closed without switching scenes.
        if (lastCmd !== lastResetLog.cmd) {
            lastResetLog.handled.set(true)
            log(robot, "tryWaitForResetPosition", "WARNING last cmd changed: ${lastCmd}")
            return
        }

        val scene = robot.scenemodel()

        // The scene already matches, for instance after a switch on an earlier cycle, so only the
        // log is closed.
        if (scene.sceneid == lastResetLog.expectedSceneId) {
            lastResetLog.handled.set(true)
            log(robot, "tryWaitForResetPosition", "return already in scene ${scene.sceneid}")
            return
        }

        // From here the robot is held even if the chassis is still busy; the log stays open and
        // the same checks run next cycle.
        e.handled = true

        // Only an idle chassis has finished the reset, so the outcome is read now; the log is
        // closed whichever way it went, so this branch runs once per log.
        if (robot.isChasIdle()) {
            lastResetLog.handled.set(true)

            // A success raises afterResetPosition with the robot and the log, matching the two
            // switch handlers below; a failure is only logged.
            if (CommandResultWatchService.succeeded(robot.robotId, lastResetLog.cmd.taskNo)) {
                log(robot, "tryWaitForResetPosition", "reset-position succeeded, will switch scene ${lastResetLog.expectedSceneId}: ${lastResetLog.cmd}")
                raise("afterResetPosition", robot, lastResetLog)
            }
            else {
                log(robot, "tryWaitForResetPosition", "WARNING reset-position cmd failed: ${lastResetLog.cmd}")
            }
        }
        else {
            log(robot, "tryWaitForResetPosition", "return chas is not idle")
        }
    }

    /**
     * Moves the robot's stored scene to the scene the reset targeted. A failed switch is only
     * logged, and afterResetPositionThen_200_toSwitchTaskScene then declines to move the task
     * because it checks the stored robot scene first.
     */
    fun afterResetPositionThen_100_toSwitchRobotScene(robot: SmartAgv2403, log: ResetPositionLog) {
        if (!RobotInfoService.toSwitchScene(robot.robotId, log.expectedSceneId)) {
            log(robot, "toSwitchRobotScene", "WARNING switch scene ${log.expectedSceneId} failed")
        }
    }

    /**
     * Moves a transfer task's scene to the one the robot was relocalised into. It acts only when
     * the robot has a non-empty transfer task still in another scene and RobotInfoService already
     * reports the robot in the expected scene. The stored task is switched first and the in-memory
     * task is updated only when that succeeds, so a failed write leaves the in-memory scene
     * unchanged.
     */
    fun afterResetPositionThen_200_toSwitchTaskScene(robot: SmartAgv2403, log: ResetPositionLog) {
        val task = robot.task()
        if (task.isempty()) {
            log(robot, "toSwitchTaskScene", "WARNING task is empty")
            return
        }

        if (task.modelCode != TaskModelCode.transfer.code) {
            log(robot, "toSwitchTaskScene", "return not transfer task: ${task.modelCode}")
            return
        }

        if (task.sceneId == log.expectedSceneId) {
            log(robot, "toSwitchTaskScene", "return task scene already ${log.expectedSceneId}")
            return
        }

        val robotInfo = RobotInfoService.get(robot.robotId)
        // A null robotInfo compares unequal to the expected id and stops here too.
        if (robotInfo?.sceneId != log.expectedSceneId) {
            log(robot, "toSwitchTaskScene", "WARNING robot scene not switched: robot=${robotInfo?.sceneId} expected=${log.expectedSceneId}")
            return
        }

        val taskId = task.taskId
        val toSwitchSceneResult = TaskInfoService.toSwitchScene(taskId, log.expectedSceneId)
        if (!toSwitchSceneResult) {
            log(robot, "toSwitchTaskScene", "WARNING switch task scene failed: task=$taskId scene=${log.expectedSceneId}")
            return
        }

        task.sceneId = log.expectedSceneId
        log(robot, "toSwitchTaskScene", "task $taskId scene switched to ${log.expectedSceneId}")
    }

    /**
     * Before the chassis starts a move while carrying a shelf, checks that the tray faces a
     * direction allowed by the path it is about to take; if not it cancels the move and rotates
     * the tray instead. It lets the move go ahead for non-transfer tasks, robots without tray
     * rotation, side-move paths, an empty stack, an unknown position and paths with no shelf
     * direction.
     */
    fun tryCorrectBoardBeforeChasMoving(e: BeforeChasMovingEvent) {
        val robot = e.robot

        val task = robot.task()
        if (task.modelCode != TaskModelCode.transfer.code) {
            log(robot, "tryCorrectBoardBeforeChasMoving", "return not transfer task")
            return
        }

        if (!robot.info.vdaTrayRotate) {
            log(robot, "tryCorrectBoardBeforeChasMoving", "return vdaTrayRotate=false, tray rotate unsupported")
            return
        }

        val nextPassingPath = robot.nextPassingPath()

        if (nextPassingPath.isSideAble()) {
            log(robot, "tryCorrectBoardBeforeChasMoving", "WARNING skip tray correction on side-move path")
            return
        }

        val state = robot.robotstate()
        // A stack slot counts as holding a shelf when its code is not blank; an empty or all-blank
        // list means nothing is carried.
        if (state.stacklist().none { it.isNotBlank() }) {
            log(robot, "tryCorrectBoardBeforeChasMoving", "return stack is empty")
            return
        }

        val pos = robot.pos()
        if (pos == null) {
            log(robot, "tryCorrectBoardBeforeChasMoving", "return position null")
            return
        }

        val dst = e.dst
        val scene = robot.scenemodel()

        val angle = PointHelper.getP2PAngle(pos.x, pos.y, dst.x, dst.y)
        // The heading from pos to dst is compared with each leaving path's angle via angleequals
        // and the first match is used, so dst must lie along a path leaving the current point.
        val path = pos.leavingPathList.firstOrNull { PointHelper.angleequals(it.angle, angle) }
        if (path == null) {
            log(robot, "tryCorrectBoardBeforeChasMoving", "return no matching path found, pos=$pos, dst=$dst")
            return
        }

        // A forward path takes the head shelf direction and a backward one the back direction;
        // forward wins if both flags are set, and a path with neither flag gives null.
        val expectedBoardWorld = when {
            path.forwardFlag -> path.headShelfDirection
            path.backwardFlag -> path.backShelfDirection
            else -> null
        }
        if (expectedBoardWorld == null) {
            log(robot, "tryCorrectBoardBeforeChasMoving", "return expected direction is null, path=$path")
            return
        }

        val chasAngle = robot.robotstate().chasOrientation
        // The board's world angle is derived from the chassis orientation, so the match test and
        // the yaw below use the same chassis angle.
        val boardWorld = robot.robotstate().getBoardWorld(chasAngle)
        val matchedBoardWorld = matchBoardAngle(expectedBoardWorld, boardWorld, scene.info.maxAngleMiss)
        // Already within tolerance of an allowed angle, so the move proceeds untouched.
        if (matchedBoardWorld != null) {
            log(robot, "tryCorrectBoardBeforeChasMoving",
                "return tray already correct: pathAngle=${DoubleExtension.format(angle, 1)}, forwardFlag=${path.forwardFlag}, backwardFlag=${path.backwardFlag}, expectedBoardWorld=$expectedBoardWorld, matchedBoardWorld=${DoubleExtension.format(matchedBoardWorld, 1)}, currentBoardWorld=${DoubleExtension.format(boardWorld, 1)}, chasAngle=${DoubleExtension.format(chasAngle, 1)}, maxAngleMiss=${DoubleExtension.format(scene.info.maxAngleMiss, 1)}")
            return
        }

        val targetBoardWorld = nearestBoardAngle(expectedBoardWorld, boardWorld)
        // The revolve command takes a yaw relative to the chassis, so the target world angle minus
        // the chassis angle is normalised to -180..180. Example: target 270 with chassis at 10
        // gives 260, normalised to -100; target 90 with chassis at 0 gives 90.
        val revolveYaw = PointHelper.normalize_degree_m180to180(targetBoardWorld - chasAngle)

        log(robot, "tryCorrectBoardBeforeChasMoving",
            "cancel move: pathAngle=${DoubleExtension.format(angle, 1)}, forwardFlag=${path.forwardFlag}, backwardFlag=${path.backwardFlag}, expectedBoardWorld=$expectedBoardWorld, currentBoardWorld=${DoubleExtension.format(boardWorld, 1)}, targetBoardWorld=${DoubleExtension.format(targetBoardWorld, 1)}, chasAngle=${DoubleExtension.format(chasAngle, 1)}, revolveYaw=${DoubleExtension.format(revolveYaw, 1)}")

        // The move is cancelled before the throttle check, so the robot stays put even when no new
        // revolve is sent, and the check repeats on a later move event.
        e.cancelled = true

        // Cutoff five seconds before now, in nanoseconds taken from the wall clock: now at
        // 1,000,000 ms gives 1,000,000,000,000 minus 5,000,000,000 ns. A revolve logged for this
        // robot at this point at or after the cutoff suppresses a second one.
        val notOlderThan5s = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()) - TimeUnit.SECONDS.toNanos(5)
        val revolveLog = LiftRevolveLog.getCachedLog(robot.robotId, pos.pointId)
        if (revolveLog != null && revolveLog.timeNanos >= notOlderThan5s) {
            log(robot, "tryCorrectBoardBeforeChasMoving", "WARNING revolve already sent within 5s, log=$revolveLog")
            return
        }

        // Keeps the current lift height and changes only the yaw; inccmdno supplies the command
        // number.
        val cmd = LiftRevolveCmd(robot.robotstate().liftPos, revolveYaw, 0, robot.inccmdno())
        log(robot, "tryCorrectBoardBeforeChasMoving", "send revolve cmd=$cmd")
        robot.toSendRcsCmd(cmd)
        // Saved after sending with robot, task and point; the five-second checks look it up by
        // robot and point.
        LiftRevolveLog(robot.robotId, robot.taskid(), pos.pointId).save()
    }

    /**
     * Same tray check as before a chassis move, but made when the transfer goal is about to change
     * from e.current to e.next, so a cancel keeps the old goal. With an empty stack it instead
     * turns the board back to 0 when it is more than 10 degrees off. With a shelf, it continues
     * only when a direct path leads to the next point, then compares the board with that path's
     * shelf direction and, on a mismatch, cancels and sends a revolve under the same five-second
     * throttle.
     */
    fun tryCorrectBoardBeforeTransferGoalChanged(e: BeforeTransferGoalChangedEvent) {
        val robot = e.robot

        val task = robot.task()
        if (task.modelCode != TaskModelCode.transfer.code) {
            log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "return not transfer task")
            return
        }

        if (!robot.info.vdaTrayRotate) {
            log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "return vdaTrayRotate=false, tray rotate unsupported")
            return
        }

        val nextPassingPath = robot.nextPassingPath()
        if (nextPassingPath.isSideAble()) {
            log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "WARNING skip tray correction on side-move path")
            return
        }

        val curPassedPoint = e.current
        val nextPassingPoint = e.next

        val scene = robot.scenemodel()

        // The empty-stack branch uses a fixed 10-degree tolerance rather than the scene's
        // maxAngleMiss and always returns, cancelling only when it sent the reset.
        if (robot.robotstate().isStackEmpty()) {
            val board = robot.robotstate().boardOrientation
            if (PointHelper.absdeltaangle(board, 0.0) > 10.0) {
                log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "empty car reset tray: board=$board")
                val cmd = LiftRevolveCmd(0.0, 0.0, 0, robot.inccmdno())
                robot.toSendRcsCmd(cmd)
                e.cancelled = true
            }
            log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "return stack empty")
            return
        }

        // Straight-line distance between the two points, compared below with the weight of the
        // shortest graph path.
        val distBefore = PointHelper.getPoint2PointDistance(curPassedPoint.x, curPassedPoint.y, nextPassingPoint.x, nextPassingPoint.y)

        val chasAngle = robot.chasangle().toInt()
        // chasAngle is truncated to an integer for the search; finding no path ends the check
        // silently and lets the goal change.
        val shortestPath = scene.findShortestPath(curPassedPoint, nextPassingPoint, chasAngle, robot.info.modelId, emptySet(), robot.info.canSideMove())
        if (shortestPath == null) {
            return
        }

        val distHopping = shortestPath.weight
        // Treats the next point as directly reachable only when the straight-line distance and the
        // shortest-path weight differ by less than getMapDistance for the pair; otherwise the goal
        // change proceeds unchecked.
        if (abs(distBefore - distHopping) >= scene.getMapDistance(curPassedPoint, nextPassingPoint, robot.info.canSideMove())) {
            log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "return no direct path: current=$curPassedPoint, next=$nextPassingPoint")
            return
        }

        val angle = PointHelper.getP2PAngle(curPassedPoint.x, curPassedPoint.y, nextPassingPoint.x, nextPassingPoint.y)
        val path = curPassedPoint.leavingPathList.firstOrNull { PointHelper.angleequals(it.angle, angle) }
        if (path == null) {
            log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "return no matching path")
            return
        }

        val expectedBoardWorld = when {
            path.forwardFlag -> path.headShelfDirection
            path.backwardFlag -> path.backShelfDirection
            else -> null
        }
        if (expectedBoardWorld == null) {
            log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "WARNING expected board world is null")
            return
        }

        // Forward paths run along the path angle, backward ones along the opposite heading: a
        // backward path at 30 degrees gives 210, normalised to -150. The value appears in the
        // rotate log line.
        val expectedChasAngle = when {
            path.forwardFlag -> path.angle
            path.backwardFlag -> PointHelper.normalize_degree_m180to180(path.angle + 180.0)
            else -> {
                log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "return no direction flag, path=$path")
                return
            }
        }

        val chasAngle0 = robot.robotstate().chasOrientation
        val boardWorld = robot.robotstate().getBoardWorld(chasAngle0)
        val matchedBoardWorld = matchBoardAngle(expectedBoardWorld, boardWorld, scene.info.maxAngleMiss)
        if (matchedBoardWorld != null) {
            log(robot, "tryCorrectBoardBeforeTransferGoalChanged",
                "return tray already correct: pathAngle=${DoubleExtension.format(angle, 1)}, forwardFlag=${path.forwardFlag}, backwardFlag=${path.backwardFlag}, expectedBoardWorld=$expectedBoardWorld, matchedBoardWorld=${DoubleExtension.format(matchedBoardWorld, 1)}, currentBoardWorld=${DoubleExtension.format(boardWorld, 1)}, chasAngle=${DoubleExtension.format(chasAngle0, 1)}, maxAngleMiss=${DoubleExtension.format(scene.info.maxAngleMiss, 1)}")
            return
        }

        // Cancelled before the throttle check, as in the move handler, so the goal stays unchanged
        // while a recent revolve at this point is under way.
        e.cancelled = true

        val targetBoardWorld = nearestBoardAngle(expectedBoardWorld, boardWorld)
        val revolveYaw = PointHelper.normalize_degree_m180to180(targetBoardWorld - chasAngle0)

        log(robot, "tryCorrectBoardBeforeTransferGoalChanged",
            "rotate tray: pathAngle=${DoubleExtension.format(angle, 1)}, forwardFlag=${path.forwardFlag}, backwardFlag=${path.backwardFlag}, expectedBoardWorld=$expectedBoardWorld, currentBoardWorld=${DoubleExtension.format(boardWorld, 1)}, targetBoardWorld=${DoubleExtension.format(targetBoardWorld, 1)}, expectedChasAngle=${DoubleExtension.format(expectedChasAngle, 1)}, chasAngle=${DoubleExtension.format(chasAngle0, 1)}, revolveYaw=${DoubleExtension.format(revolveYaw, 1)}")

        val notOlderThan5s = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()) - TimeUnit.SECONDS.toNanos(5)
        val revolveLog = LiftRevolveLog.getCachedLog(robot.robotId, curPassedPoint.pointId)
        if (revolveLog != null && revolveLog.timeNanos >= notOlderThan5s) {
            log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "WARNING revolve already sent within 5s, log=$revolveLog")
            return
        }

        val cmd = LiftRevolveCmd(robot.robotstate().liftPos, revolveYaw, 0, robot.inccmdno())
        log(robot, "tryCorrectBoardBeforeTransferGoalChanged", "send revolve cmd=$cmd")
        robot.toSendRcsCmd(cmd)
    }

    /**
     * Chooses where a transfer robot should drive next and sets it as the target. It needs a
     * chassis-ready robot with a known position; a null position raises a pose-invalid alert and a
     * known one closes it. It loads the task with its source and destination scenes and points,
     * evaluates the moving rules on a MovingState and maps the policy to a goal. It then raises
     * afterUpdatingGoal so lift handlers can react, and lets BeforeTransferGoalChangedEvent veto
     * the change before calling setTargetPoint.
     */
    fun afterDispatchThen_100_tryTransferMove(robot: SmartAgv2403) {

        if (!robot.isReadyForChas(TaskModelCode.transfer))
            return

        val scene = robot.scenemodel()

        val pos = robot.pos()
        if (pos == null) {
            log(robot, "tryTransferMove", "WARNING position null")
            // The alert is raised with this class name and code 264 and closed again once a later
            // cycle sees a position.
            AgvPoseInvalidHelper.raise(robot, this.javaClass.simpleName, 264)
            return
        }

        AgvPoseInvalidHelper.close(robot)

        val task = TaskTransfer.getByTaskID(robot.taskid())
        if (task == null) {
            log(robot, "tryTransferMove", "WARNING task not found")
            return
        }

        val srcScene = SceneModelService.get(task.srcSceneId)
        if (srcScene == null) {
            log(robot, "tryTransferMove", "WARNING src scene not found: ${task.srcSceneId}")
            return
        }

        val srcPoint = srcScene.pointOf(task.srcLocId)
        if (srcPoint == null) {
            log(robot, "tryTransferMove", "WARNING src point null")
            return
        }

        val dstScene = SceneModelService.get(task.dstSceneId)
        if (dstScene == null) {
            log(robot, "tryTransferMove", "WARNING dst scene not found: ${task.dstSceneId}")
            return
        }

        val dstPoint = dstScene.pointOf(task.dstLocId)
        if (dstPoint == null) {
            log(robot, "tryTransferMove", "WARNING dst point null")
            return
        }

        // The loaded flag and the release log tell MovingState whether the robot carries a shelf
        // and whether it has already put this task's shelf down.
        val shelfInStack = robot.robotstate().stacklist().any { it.isNotBlank() }

        val releaseLog = hasReleaseLog(robot, task.taskId)

        val state = MovingState(robot, scene, task, srcScene, dstScene, pos, shelfInStack, releaseLog)

        // Rules are tried in the order of IMovingRule.ALL and the first whose hit returns true
        // decides; no match leaves policy NONE.
        val rule = IMovingRule.ALL.firstOrNull { it.hit(state) }

        val policy = rule?.policy() ?: MovingPolicy.NONE

        if (policy == MovingPolicy.NONE) {
            log(robot, "tryTransferMove", "WARNING policy = NONE")
        }

        // Lift points come from LiftPointService for this robot in its current scene. BIND_LIFT,
        // NONE and any other policy give a null goal.
        val goal = when (policy) {
            MovingPolicy.GOTO_SRC_POINT -> srcPoint
            MovingPolicy.GOTO_WAIT_POINT -> LiftPointService.getWaitPoint(robot.robotId, scene.sceneid)
            MovingPolicy.GOTO_LIFT_POINT -> LiftPointService.getLiftPoint(robot.robotId, scene.sceneid)
            MovingPolicy.GOTO_EXIT_POINT -> LiftPointService.getExitPoint(robot.robotId, scene.sceneid)
            MovingPolicy.GOTO_DST_POINT -> dstPoint
            else -> null
        }

        val eventOfUpdatingGoal = AfterUpdatingGoalEvent(robot, task, pos, srcScene, dstScene, state, policy, goal)
        // Raised before the null-goal check, so the afterUpdatingGoal handlers run for every
        // policy; tryBindLift relies on this, since BIND_LIFT never yields a goal.
        raise("afterUpdatingGoal", eventOfUpdatingGoal)

        if (goal == null) {
            log(robot, "tryTransferMove", "WARNING goal null")
            return
        }

        log(robot, "tryTransferMove", "policy = ${policy.name}, goal = $goal")

        // The robot already stands on the goal point, so no new target is set.
        if (pos.pointId == goal.pointId) {
            log(robot, "tryTransferMove", "return pos == goal")
            return
        }

        val eventOfPreventingGoalChanged = BeforeTransferGoalChangedEvent(robot, pos, goal)
        // tryCorrectBoardBeforeTransferGoalChanged listens to this event and cancels it while the
        // tray needs turning.
        EventBusService.raise(eventOfPreventingGoalChanged)
        if (eventOfPreventingGoalChanged.cancelled) {
            log(robot, "tryTransferMove", "return BeforeTransferGoalChangedEvent.cancelled")
            return
        }

        robot.setTargetPoint(scene, pos, goal)
    }

    /**
     * Sends a take-up command when a lift-ready robot stands on the task's source point with
     * nothing in its stack. The source point is looked up in the robot's current scene, so a robot
     * in another scene gets a null point and a warning. A missing shelf code is sent as "UNKNOWN",
     * and checkFlag maps to check type 1, otherwise 0. No log is kept; the stack check stops the
     * command repeating once a shelf is reported aboard.
     */
    fun afterDispatchThen_200_tryTransferPick(robot: SmartAgv2403) {
        if (!robot.isReadyForLift(TaskModelCode.transfer))
            return

        val scene = robot.scenemodel()

        val cur = robot.pos()
        if (cur == null) {
            log(robot, "tryTransferPick", "WARNING position null")
            return
        }

        val task = TaskTransfer.getByTaskID(robot.taskid())
        if (task == null) {
            log(robot, "tryTransferPick", "WARNING task not found")
            return
        }

        val src = scene.pointOf(task.srcLocId)
        if (src == null) {
            log(robot, "tryTransferPick", "WARNING src point null")
            return
        }

        if (cur.id != src.id) {
            log(robot, "tryTransferPick", "return cur != src")
            return
        }

        if (robot.robotstate().stacklist().any { it.isNotBlank() }) {
            val shelfInStack = robot.robotstate().stacklist().firstOrNull { it.isNotBlank() }
            log(robot, "tryTransferPick", "return already taken: $shelfInStack")
            return
        }

        val shelfCode = task.shelfCode ?: "UNKNOWN"
        val checkType = if (task.checkFlag) 1 else 0
        val cmd = LiftControlCmd(LiftControlCmd.TAKEUP, checkType, shelfCode, robot.inccmdno())
        log(robot, "tryTransferPick", "cmd=$cmd")
        robot.toSendRcsCmd(cmd)
    }

    /**
     * Sends a put-down command when a lift-ready robot stands on the destination point carrying
     * the task's shelf, then records a ReleaseLog, which marks the task released for the moving
     * rules and is required by tryNotifyDropDone. A stack shelf code differing from the task's,
     * including a task with no shelf code, raises live alert 163 naming both codes and sends
     * nothing.
     */
    fun afterDispatchThen_300_tryTransferDrop(robot: SmartAgv2403) {

        if (!robot.isReadyForLift(TaskModelCode.transfer))
            return

        val scene = robot.scenemodel()

        val cur = robot.pos()
        if (cur == null) {
            log(robot, "tryTransferDrop", "WARNING position null")
            return
        }

        val task = TaskTransfer.getByTaskID(robot.taskid())
        if (task == null) {
            log(robot, "tryTransferDrop", "WARNING task not found")
            return
        }

        val dst = scene.pointOf(task.dstLocId)
        if (dst == null) {
            log(robot, "tryTransferDrop", "WARNING dst point null")
            return
        }

        if (cur.id != dst.id) {
            log(robot, "tryTransferDrop", "return not at dst")
            return
        }

        val shelfInStack = robot.robotstate().stacklist().firstOrNull { it.isNotBlank() }
        if (shelfInStack.isNullOrBlank()) {
            log(robot, "tryTransferDrop", "return stack is empty")
            return
        }

        if (shelfInStack != task.shelfCode) {
            log(robot, "tryTransferDrop", "WARNING shelf code not match: required ${task.shelfCode} but got $shelfInStack")
            EventBusService.raise(LiveAlertMsg(this.javaClass.simpleName, 163, "${robot.robotId}号车 车内料车码(${shelfInStack})与任务料车码(${task.shelfCode})不匹配", robot.robotId, scene.sceneid))
            return
        }

        val cmd = LiftControlCmd(LiftControlCmd.PUTDOWN, 0, shelfInStack, robot.inccmdno())
        log(robot, "tryTransferDrop", "cmd=$cmd")
        robot.toSendRcsCmd(cmd)

        // robot.taskid() keys the log, the same key getReleaseLog and hasReleaseLog look up.
        setReleaseLog(robot, robot.taskid(), cmd)
    }

    fun getReleaseLog(robot: SmartAgv2403, taskId: Long): ReleaseLog? {
        return ReleaseLog.getCachedLog(robot.robotId, taskId)
    }

    fun hasReleaseLog(robot: SmartAgv2403, taskId: Long): Boolean {
        return ShelfTransferPlanner.getReleaseLog(robot, taskId) != null
    }

    /**
     * Stores the command number and its text with robot and task, so later cycles can tell a
     * put-down was issued for this task.
     */
    fun setReleaseLog(robot: SmartAgv2403, taskId: Long, cmd: LiftControlCmd) {
        val log = ReleaseLog(robot.robotId, taskId, cmd.taskNo, cmd.toString())
        log.save()
    }

    /**
     * Raises AfterTakingBoxEvent once per task after the pick, when the chassis-ready robot
     * carries the task's shelf; the pick NotifyLog makes later cycles skip it. If the source cell
     * is not found in the current scene nothing is raised and no log is written, so the check
     * repeats next cycle.
     */
    fun afterDispatchThen_010_tryNotifyPickDone(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.transfer))
            return

        val shelfInStack = robot.robotstate().stacklist().firstOrNull { it.isNotBlank() }
        if (shelfInStack.isNullOrBlank()) {
            log(robot, "tryNotifyPickDone", "return none shelf")
            return
        }

        val task = TaskTransfer.getByTaskID(robot.taskid())
        if (task == null) {
            log(robot, "tryNotifyPickDone", "WARNING task not found")
            return
        }

        // A different shelf aboard is not this task's pick, so nothing is reported.
        if (shelfInStack != task.shelfCode) {
            log(robot, "tryNotifyPickDone", "return shelf code not match: required ${task.shelfCode} but got $shelfInStack")
            return
        }

        val notifyLog = getNotifyLog(robot, robot.taskid(), NotifyLog.ACTION_PICK)
        if (notifyLog != null) {
            log(robot, "tryNotifyPickDone", "return already notified")
            return
        }

        val scene = robot.scenemodel()

        val box = task.toBox()

        val cell = task.getSrcCell(scene)
        if (cell == null) {
            log(robot, "tryNotifyPickDone", "WARNING src cell not found")
            return
        }

        EventBusService.raise(AfterTakingBoxEvent(robot, robot.task(), box, cell))

        // setNotifyLog returns without saving when the source point is missing from the current
        // scene, in which case the event is raised again on a later cycle.
        setNotifyLog(robot, task, NotifyLog.ACTION_PICK)
    }

    /**
     * Raises AfterPuttingBoxEvent once per task after the drop: the stack must be empty, a
     * ReleaseLog from tryTransferDrop must exist, and no drop NotifyLog yet. The ReleaseLog
     * requirement keeps an empty robot that never put the shelf down from reporting a drop.
     */
    fun afterDispatchThen_020_tryNotifyDropDone(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.transfer))
            return

        val shelfInStack = robot.robotstate().stacklist().firstOrNull { it.isNotBlank() }
        if (!shelfInStack.isNullOrBlank()) {
            log(robot, "tryNotifyDropDone", "return shelf in stack: $shelfInStack")
            return
        }

        val releaseLog = getReleaseLog(robot, robot.taskid())
        if (releaseLog == null) {
            log(robot, "tryNotifyDropDone", "return no release log")
            return
        }

        val notifyLog = getNotifyLog(robot, robot.taskid(), NotifyLog.ACTION_DROP)
        if (notifyLog != null) {
            log(robot, "tryNotifyDropDone", "return already notified")
            return
        }

        val task = TaskTransfer.getByTaskID(robot.taskid())
        if (task == null) {
            log(robot, "tryNotifyDropDone", "WARNING task not found")
            return
        }

        val scene = robot.scenemodel()

        val box = task.toBox()

        val cell = task.getDstCell(scene)
        if (cell == null) {
            log(robot, "tryNotifyDropDone", "WARNING dst cell not found")
            return
        }

        EventBusService.raise(AfterPuttingBoxEvent(robot, robot.task(), box, cell))

        setNotifyLog(robot, task, NotifyLog.ACTION_DROP)
    }

    /**
     * Cached lookup keyed by robot, task and action, so pick and drop are tracked separately for
     * one task.
     */
    fun getNotifyLog(robot: SmartAgv2403, taskId: Long, action: String): NotifyLog? {
        return NotifyLog.getCachedLog(robot.robotId, taskId, action)
    }

    /**
     * Builds and saves the notify record; the location code is the alias of the task's source
     * point for a pick or destination point for a drop, both looked up in the robot's current
     * scene.
     */
    fun setNotifyLog(robot: SmartAgv2403, transfer: TaskTransfer, action: String) {
        val scene = robot.scenemodel()
        val point = when (action) {
            NotifyLog.ACTION_PICK -> scene.pointOf(transfer.srcLocId)
            NotifyLog.ACTION_DROP -> scene.pointOf(transfer.dstLocId)
            else -> null
        } ?: return

        // Missing order number, shelf code or alias fall back to "0", "UNKNOWN" and "UNKNOWN".
        val log = NotifyLog(
            robotId = robot.robotId,
            taskId = transfer.taskId,
            orderNo = robot.task().orderno ?: "0",
            shelfCode = transfer.shelfCode ?: "UNKNOWN",
            locationCode = point.aliasName ?: "UNKNOWN",
            action = action
        )

        log.save()
    }

    /**
     * Finishes a transfer once the chassis-ready robot has an empty stack and the drop was
     * reported. BeforeTransferEndEvent lets tryResetBoardOnTransferEnd hold the end while the tray
     * turns back to 0; when not cancelled the robot raises afterTaskDone. Every check reads live
     * state and cached logs, so a held end is tried again on later cycles.
     */
    fun afterDispatchThen_400_tryTransferEnd(robot: SmartAgv2403) {
        if (!robot.isReadyForChas(TaskModelCode.transfer))
            return

        val shelfInStack = robot.robotstate().stacklist().firstOrNull { it.isNotBlank() }
        if (!shelfInStack.isNullOrBlank()) {
            log(robot, "tryTransferEnd", "return shelf in stack: $shelfInStack")
            return
        }

        // The drop NotifyLog is written only after AfterPuttingBoxEvent, so the task ends only
        // after the drop was reported.
        val notifyLog = getNotifyLog(robot, robot.taskid(), NotifyLog.ACTION_DROP)
        if (notifyLog == null) {
            log(robot, "tryTransferEnd", "return no notify log")
            return
        }

        log(robot, "tryTransferEnd", "passed：stack is empty, and NotifyLog=$notifyLog")

        val eventOfTransferEnd = BeforeTransferEndEvent(robot)
        EventBusService.raise(eventOfTransferEnd)

        if (eventOfTransferEnd.cancelled) {
            log(robot, "tryTransferEnd", "return cancelled by BeforeTransferEndEvent")
            return
        }

        robot.raise("afterTaskDone")
    }

    /**
     * Before a transfer ends, turns an empty tray back to 0 when its orientation is beyond
     * maxAngleMiss from 0, cancelling the end so it is retried. Robots without tray rotation,
     * side-move paths and a loaded stack leave the end alone. Example: board at 30 with
     * maxAngleMiss 5 sends yaw 0 at the current lift height and cancels; board at 3 lets the task
     * end.
     */
    fun tryResetBoardOnTransferEnd(e: BeforeTransferEndEvent) {
        val robot = e.robot
        if (!robot.info.vdaTrayRotate) {
            log(robot, "tryResetBoardOnTransferEnd", "return vdaTrayRotate=false, tray rotate unsupported")
            return
        }

        val nextPassingPath = robot.nextPassingPath()
        if (nextPassingPath.isSideAble()) {
            log(robot, "tryResetBoardOnTransferEnd", "WARNING skip tray reset on side-move path")
            return
        }

        val scene = robot.scenemodel()

        val board = robot.robotstate().boardOrientation
        if (!robot.robotstate().isStackEmpty()) {
            log(robot, "tryResetBoardOnTransferEnd", "WARNING stack not empty")
            return
        }

        if (PointHelper.absdeltaangle(board, 0.0) <= scene.info.maxAngleMiss) {
            return
        }

        log(robot, "tryResetBoardOnTransferEnd", "reset tray to 0: board=$board")

        val cmd = LiftRevolveCmd(robot.robotstate().liftPos, 0.0, 0, robot.inccmdno())
        robot.toSendRcsCmd(cmd)
        e.cancelled = true
    }

    /**
     * Decides whether the tray turns together with the chassis for the rotation in e.angle.
     * Without tray rotation support withTray is always set true. With a shelf aboard and a path to
     * the next point, withTray is true only when the board's current world angle misses the path's
     * shelf direction but the angle after following the rotation would match; it is false when the
     * board already matches. Early returns leave the event's default.
     */
    fun tryCorrectWithTrayBeforeChasRotate(e: BeforeChasRotateEvent) {
        val robot = e.robot

        val task = robot.task()
        if (task.modelCode != TaskModelCode.transfer.code) {
            log(e, "tryCorrectWithTrayBeforeChasRotate", "return not transfer task")
            return
        }

        if (!robot.info.vdaTrayRotate) {
            log(e, "tryCorrectWithTrayBeforeChasRotate", "withTray=true: vdaTrayRotate=false, tray cannot rotate independently")
            e.withTray = true
            return
        }

        if (robot.robotstate().isStackEmpty()) {
            log(e, "tryCorrectWithTrayBeforeChasRotate", "return stack is empty, keep default withTray")
            return
        }

        val pos = e.pos
        val nextPassingPoint = robot.nextPassingPoint()
        if (nextPassingPoint.isEmpty()) {
            log(e, "tryCorrectWithTrayBeforeChasRotate", "return nextPassingPoint is empty")
            return
        }

        val angle = PointHelper.getP2PAngle(pos.x, pos.y, nextPassingPoint.x, nextPassingPoint.y)
        val path = pos.leavingPathList.firstOrNull { PointHelper.angleequals(it.angle, angle) }
        if (path == null) {
            log(e, "tryCorrectWithTrayBeforeChasRotate", "return no matching path from pos=$pos to next=$nextPassingPoint")
            return
        }

        val expectedBoardWorld = when {
            path.forwardFlag -> path.headShelfDirection
            path.backwardFlag -> path.backShelfDirection
            else -> null
        }
        if (expectedBoardWorld == null) {
            log(e, "tryCorrectWithTrayBeforeChasRotate", "return expected board world is null, path=$path")
            return
        }

        val state = robot.robotstate()
        val boardOrientation = state.boardOrientation
        val chasAngle = state.chasOrientation
        val currentBoardWorld = state.getBoardWorld(chasAngle)
        // Board angle if it turned with the chassis: boardOrientation plus the rotation,
        // normalised. Example: direction code 90, current world board 0, boardOrientation 0 and
        // e.angle 90 give 90, which matches while 0 does not, so withTray becomes true.
        val followBoardWorld = PointHelper.normalize_degree_m180to180(boardOrientation + e.angle)
        val scene = robot.scenemodel()
        val currentMatchedBoardWorld = matchBoardAngle(expectedBoardWorld, currentBoardWorld, scene.info.maxAngleMiss)
        val followMatchedBoardWorld = matchBoardAngle(expectedBoardWorld, followBoardWorld, scene.info.maxAngleMiss)

        e.withTray = currentMatchedBoardWorld == null && followMatchedBoardWorld != null

        log(e, "tryCorrectWithTrayBeforeChasRotate",
            "withTray=${e.withTray}: pathAngle=${DoubleExtension.format(angle, 1)}, forwardFlag=${path.forwardFlag}, backwardFlag=${path.backwardFlag}, expectedBoardWorld=$expectedBoardWorld, currentBoardWorld=${DoubleExtension.format(currentBoardWorld, 1)}, followedBoardWorld=${DoubleExtension.format(followBoardWorld, 1)}, matchedBoardWorld=${(currentMatchedBoardWorld ?: followMatchedBoardWorld)?.let { DoubleExtension.format(it, 1) }}, boardOrientation=${DoubleExtension.format(boardOrientation, 1)}, chasAngle=${DoubleExtension.format(chasAngle, 1)}, rotateAngle=${DoubleExtension.format(e.angle, 1)}, maxAngleMiss=${DoubleExtension.format(scene.info.maxAngleMiss, 1)}")
    }

    /**
     * For a multi-scene task whose robot heads for a lift but is not yet at the lift point,
     * summons the lift bound for the current scene to the binding's floor. It reads the lift
     * status first; missing binding, door type or status stop with a warning.
     */
    fun afterUpdatingGoalThen_100_tryCallLiftFromOutside(e: AfterUpdatingGoalEvent) {
        val robot = e.robot
        val state = e.state

        if (state.onlyOneScene()) {
            return
        }

        if (state.atLiftPoint()) {
            log(robot, "tryCallLiftFromOutside", "return state.atLiftPoint")
            return
        }

        if (!state.onWayToLift()) {
            log(robot, "tryCallLiftFromOutside", "return !state.onWayToLift")
            return
        }

        val bindLift = LiftPointService.getBoundLift(robot.robotId, state.scene.sceneid)
        if (bindLift == null) {
            log(robot, "tryCallLiftFromOutside", "WARNING no bound lift")
            return
        }

        val door = bindLift.doorType
        if (door == null) {
            log(robot, "tryCallLiftFromOutside", "WARNING lift ${bindLift.liftNo}, door invalid: ${bindLift.door}")
            return
        }

        val status = DefaultLiftCallService.call(bindLift.liftNo, bindLift.floorNo, door, LiftActions.STATUS)
        if (status == null) {
            log(robot, "tryCallLiftFromOutside", "WARNING lift ${bindLift.liftNo} status is null")
            return
        }

        // Equal floors mean the lift is already there, so opening the door is enough; any other
        // reported floor triggers GOTO.
        if (status.floorNo == bindLift.floorNo) {
            log(robot, "tryCallLiftFromOutside", "lift status floorNo=${status.floorNo}, calling open door $door")
            DefaultLiftCallService.call(bindLift.liftNo, bindLift.floorNo, door, LiftActions.OPEN)
        }
        else {
            log(robot, "tryCallLiftFromOutside", "lift status floorNo=${status.floorNo}, calling goto floor ${bindLift.floorNo}")
            DefaultLiftCallService.call(bindLift.liftNo, bindLift.floorNo, door, LiftActions.GOTO)
        }
    }

    /**
     * Same test as tryWaitForResetPosition: true while the robot's last acknowledged command
     * number is below the saved reset command's.
     */
    fun hasPendingResetPositionCmd(robot: SmartAgv2403): Boolean {
        val lastResetLog = ResetPositionLog.getCachedLog(robot.robotId) ?: return false
        return robot.robotstate().lastReceivedCmdNO() < lastResetLog.cmd.taskNo
    }

    /**
     * While a multi-scene robot stands at the lift point, relocalises it into the scene it must
     * reach next: the destination scene once loaded or released, otherwise the source scene. It
     * sends a ResetPositionCmd at the lift point's coordinates in that scene with the current
     * chassis angle and that scene's map id, saving a ResetPositionLog first.
     * tryWaitForResetPosition then holds dispatch until the reset finishes and switches robot and
     * task scenes.
     */
    fun afterUpdatingGoalThen_210_trySwitchSceneInsideLift(e: AfterUpdatingGoalEvent) {
        val robot = e.robot
        val state = e.state

        if (state.onlyOneScene()) {
            return
        }

        if (!state.atLiftPoint()) {
            return
        }

        val (bindLift, dstScene) = when {
            state.carrying || state.released -> {
                val bindLift = LiftPointService.getBoundLift(robot.robotId, state.dstScene.sceneid)
                if (bindLift == null) {
                    log(robot, "trySwitchSceneInsideLift", "WARNING no bound lift for dst scene")
                    return
                }

                bindLift to state.dstScene
            }
            else -> {
                val bindLift = LiftPointService.getBoundLift(robot.robotId, state.srcScene.sceneid)
                if (bindLift == null) {
                    log(robot, "trySwitchSceneInsideLift", "WARNING no bound lift for src scene")
                    return
                }

                bindLift to state.srcScene
            }
        }

        // Already in the target scene, so no relocalisation is needed; this also stops a second
        // reset after the switch has completed.
        if (state.scene.sceneid == dstScene.sceneid) {
            return
        }

        // Prevents a second reset while the previous one has not been acknowledged.
        if (hasPendingResetPositionCmd(robot)) {
            log(robot, "trySwitchSceneInsideLift", "return pending reset-position cmd")
            return
        }

        val liftPoint = LiftPointService.getLiftConfig(bindLift.liftNo, dstScene.sceneid)
        if (liftPoint == null) {
            log(robot, "trySwitchSceneInsideLift", "WARNING lift ${bindLift.liftNo}, lift point not found in scene ${dstScene.sceneid}")
            return
        }

        val point = dstScene.pointOf(liftPoint.liftPointId)
        if (point == null) {
            log(robot, "trySwitchSceneInsideLift", "WARNING lift ${bindLift.liftNo}, lift point ${liftPoint.liftPointId} not found in scene ${dstScene.sceneid}")
            return
        }

        val mapId = liftPoint.mapId
        if (mapId == null) {
            log(robot, "trySwitchSceneInsideLift", "WARNING lift ${bindLift.liftNo} in scene ${dstScene.sceneid}, mapId is null")
            return
        }

        val cmd = ResetPositionCmd(point.x, point.y, robot.chasangle(), mapId, robot.inccmdno())
        // Records the current scene, the target scene and the command; tryWaitForResetPosition
        // compares the target with the robot's scene and the command with the latest one sent.
        ResetPositionLog(robot.robotId, state.scene.sceneid, dstScene.sceneid, cmd).save()

        robot.toSendRcsCmd(cmd)
        log(robot, "trySwitchSceneInsideLift", "switch scene to ${dstScene.sceneid}, cmd=$cmd")
    }

    /**
     * Companion to the inside-lift scene switch: with the robot at the lift point, sends the lift
     * bound for the target scene toward that scene's floor, taken from the lift config for the
     * destination scene when loaded or released, else for the source scene. If the reported floor
     * already equals it the door is opened; otherwise GOTO is called.
     */
    fun afterUpdatingGoalThen_220_tryCallLiftFromInside(e: AfterUpdatingGoalEvent) {
        val robot = e.robot
        val state = e.state

        if (state.onlyOneScene()) {
            return
        }

        if (!state.atLiftPoint()) {
            log(robot, "tryCallLiftFromInside", "return !state.atLiftPoint")
            return
        }

        val bindLift = when {
            state.carrying || state.released -> LiftPointService.getBoundLift(robot.robotId, state.dstScene.sceneid)
            else -> LiftPointService.getBoundLift(robot.robotId, state.srcScene.sceneid)
        }
        if (bindLift == null) {
            log(robot, "tryCallLiftFromInside", "WARNING no bound lift")
            return
        }

        // As with the lift binding above, a loaded or already-released robot is sent to the
        // destination scene's floor; otherwise to the source scene's floor.
        val dstFloorNO = when {
            state.carrying || state.released -> LiftPointService.getLiftConfig(bindLift.liftNo, state.dstScene.sceneid)?.floorNo
            else -> LiftPointService.getLiftConfig(bindLift.liftNo, state.srcScene.sceneid)?.floorNo
        }
        if (dstFloorNO == null) {
            log(robot, "tryCallLiftFromInside", "WARNING dstFloorNO is null")
            return
        }

        val door = bindLift.doorType
        if (door == null) {
            log(robot, "tryCallLiftFromInside", "WARNING lift ${bindLift.liftNo}, door invalid: ${bindLift.door}")
            return
        }

        log(robot, "tryCallLiftFromInside", "call lift from inside, liftNo=${bindLift.liftNo} door=$door floorNo=${bindLift.floorNo} dstFloorNO=$dstFloorNO")

        val status = DefaultLiftCallService.call(bindLift.liftNo, bindLift.floorNo, door, LiftActions.STATUS)
        if (status == null) {
            log(robot, "tryCallLiftFromInside", "WARNING lift status is null")
            return
        }

        if (status.floorNo == dstFloorNO) {
            log(robot, "tryCallLiftFromInside", "already at dst floor, liftNo=${bindLift.liftNo}, floorNo=${status.floorNo}, dstFloorNO=$dstFloorNO, action=OPEN")
            DefaultLiftCallService.call(bindLift.liftNo, bindLift.floorNo, door, LiftActions.OPEN)
        }
        else {
            log(robot, "tryCallLiftFromInside", "going to dst floor, liftNo=${bindLift.liftNo}, floorNo=${status.floorNo}, dstFloorNO=$dstFloorNO, action=GOTO")
            DefaultLiftCallService.call(bindLift.liftNo, bindLift.floorNo, door, LiftActions.GOTO)
        }
    }

    /**
     * Once a robot has left the lift and stands on the bound lift's exit point heading to its
     * source or destination point, closes the door behind it. The lift bound for that target
     * point's scene is used, and CLOSE is sent only when a fresh status reports the lift on that
     * binding's floor with the door open; an expired status, another floor or a closed door leave
     * it alone.
     */
    fun afterUpdatingGoalThen_300_tryCloseLiftFromOutside(e: AfterUpdatingGoalEvent) {
        val robot = e.robot
        val state = e.state

        if (state.onlyOneScene()) {
            return
        }

        if (state.atLiftPoint()) {
            return
        }

        val (bindLift, dstFloorNO) = when (e.policy) {
            MovingPolicy.GOTO_SRC_POINT -> {
                val bindLift = LiftPointService.getBoundLift(robot.robotId, state.srcScene.sceneid)
                if (bindLift == null) {
                    log(robot, "tryCloseLiftFromOutside", "WARNING no bound lift for src scene")
                    return
                }
                bindLift to bindLift.floorNo
            }
            MovingPolicy.GOTO_DST_POINT -> {
                val bindLift = LiftPointService.getBoundLift(robot.robotId, state.dstScene.sceneid)
                if (bindLift == null) {
                    log(robot, "tryCloseLiftFromOutside", "WARNING no bound lift for dst scene")
                    return
                }
                bindLift to bindLift.floorNo
            }
            else -> {
                log(robot, "tryCloseLiftFromOutside", "return not going to src/dst point")
                return
            }
        }

        // Only the exit point itself counts, so a robot further along the route triggers nothing.
        if (state.position.pointId != bindLift.exitPointId) {
            log(robot, "tryCloseLiftFromOutside", "return not at exit point")
            return
        }

        val door = bindLift.doorType
        if (door == null) {
            log(robot, "tryCloseLiftFromOutside", "WARNING lift ${bindLift.liftNo}, door invalid: ${bindLift.door}")
            return
        }

        val status = DefaultLiftCallService.call(bindLift.liftNo, dstFloorNO, door, LiftActions.STATUS)
        if (status == null) {
            log(robot, "tryCloseLiftFromOutside", "WARNING lift=${bindLift.liftNo}， failed getting status")
            return
        }

        if (status.expired()) {
            log(robot, "tryCloseLiftFromOutside", "WARNING lift=${bindLift.liftNo}, status expired")
            return
        }

        if (status.floorNo != dstFloorNO) {
            log(robot, "tryCloseLiftFromOutside", "return lift=${bindLift.liftNo}, floorNo=${status.floorNo} != dstFloorNO=$dstFloorNO")
            return
        }

        if (!status.isDoorOpened()) {
            log(robot, "tryCloseLiftFromOutside", "return lift=${bindLift.liftNo} floor=${status.floorNo}, door is not opened")
            return
        }

        DefaultLiftCallService.call(bindLift.liftNo, dstFloorNO, door, LiftActions.CLOSE)
    }

    /**
     * Stops the cancellation of a transfer task on a scene change, as long as the new scene id is
     * positive; a scene id of 0 or below counts as no scene and lets cancellation go ahead.
     */
    fun onBeforeCancellingTask(e: BeforeCancellingTaskWhenSceneChangedEvent) {
        val robot = e.robot

        // The model code is compared with the literal "transfer" here, while the dispatch handlers
        // use TaskModelCode.transfer.code.
        if (e.task.modelCode != "transfer") {
            return
        }

        if (e.newScene.sceneid <= 0) {
            log(robot, "onBeforeCancellingTask", "return empty scene")
            return
        }

        e.cancelled = true
        log(robot, "onBeforeCancellingTask", "cancelled task ${e.task.taskId} cancellation, newScene=${e.newScene.sceneid}")
    }

    /**
     * Same rule for the robot-state reset on a scene change, except the task is read from the
     * robot rather than from the event.
     */
    fun onBeforeResetRobotState(e: BeforeResetRobotStateWhenSceneChangedEvent) {
        val robot = e.robot

        val task = robot.task()

        if (task.modelCode != "transfer") {
            return
        }

        if (e.newScene.sceneid <= 0) {
            log(robot, "onBeforeResetRobotState", "return empty scene")
            return
        }

        e.cancelled = true
        log(robot, "onBeforeResetRobotState", "cancelled reset robot state, newScene=${e.newScene.sceneid}")
    }

    /**
     * Acts only on the BIND_LIFT policy: lists the lifts linking the current scene to the target
     * scene, the destination when loaded or released and the source otherwise, and binds the robot
     * to the first one LiftBindingService accepts. Later lifts are tried only when earlier binds
     * fail; if all fail it warns, and a later BIND_LIFT cycle tries again.
     */
    fun afterUpdatingGoalThen_400_tryBindLift(e: AfterUpdatingGoalEvent) {
        val robot = e.robot

        if (e.policy != MovingPolicy.BIND_LIFT) {
            return
        }

        val state = e.state
        val liftListOnWay = when {
            state.carrying || state.released -> LiftPointService.getBySceneID(state.scene.sceneid, state.dstScene.sceneid)
            else -> LiftPointService.getBySceneID(state.scene.sceneid, state.srcScene.sceneid)
        }

        if (liftListOnWay.isEmpty()) {
            log(robot, "tryBindLift", "WARNING no lift point from scene ${state.scene.sceneid} -> ${if (state.carrying || state.released) state.dstScene.sceneid else state.srcScene.sceneid}")
            return
        }

        for (lift in liftListOnWay) {
            if (LiftBindingService.bind(robot.robotId, lift.liftNo)) {
                log(robot, "tryBindLift", "bind lift ${lift.liftNo}, lift=${lift.liftPointId} wait=${lift.waitPointId}")
                return
            }
        }

        log(robot, "tryBindLift", "WARNING no bindable lift for scene ${state.scene.sceneid} -> ${if (state.carrying || state.released) state.dstScene.sceneid else state.srcScene.sceneid}")
    }

    /**
     * Releases the robot's lift binding when its policy is to drive to the source or destination
     * point. A bound lift number of 0 or below means no binding, so nothing is done.
     */
    fun afterUpdatingGoalThen_410_tryUnbindLift(e: AfterUpdatingGoalEvent) {
        val robot = e.robot
        val bindLift = LiftBindingService.getBoundLift(robot.robotId)
        if (bindLift <= 0) {
            return
        }

        when (e.policy) {
            MovingPolicy.GOTO_SRC_POINT, MovingPolicy.GOTO_DST_POINT -> {
                // The unbind result is only logged; a failed unbind is attempted again on any
                // later cycle with the same policy.
                val result = LiftBindingService.unbind(robot.robotId, bindLift)
                log(robot, "tryUnbindLift", "unbind lift $bindLift: $result")
            }
            else -> {}
        }
    }
}
