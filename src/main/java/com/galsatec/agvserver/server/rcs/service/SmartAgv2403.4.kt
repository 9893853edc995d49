package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.dutystate.CancelDutyRequest
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterRobotMovedEvent
import com.galsatec.agvserver.server.event.BeforeComputePathShapeEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.collision.CollisionLayers
import com.galsatec.agvserver.server.rcs.collision.ICollisionManager
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.event.AfterSyncRobotStateEvent
import com.galsatec.agvserver.server.rcs.event.RobotDisposedEvent
import com.galsatec.agvserver.server.rcs.model.DualCheckOfflineMarker
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.staticrules.rules.Rule38PrelockingDirection
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.galsatec.common.strings.DoubleExtension
import java.util.Queue
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max

class SmartAgv2403(
    private val robotId: Long
) : Runnable {

    companion object {
        private val MIN_CMD_RUN_MILLIS = RCSEnv.RCS_MIN_CMD_RUN_MILLIS
        private val gDefaultZone = CollisionLayers.DefaultLayer.no
    }

    // data
    @Volatile
    private lateinit var info: RobotInfo
    private lateinit var loggingflags: LoggingFlags

    // events
    private lateinit var gAfterSyncRobotStateEvent: AfterSyncRobotStateEvent

    // actor
    private lateinit var actorqueue: Queue<Runnable>

    // services
    private lateinit var mCollisionManager: ICollisionManager

    // marker
    private lateinit var offlinemarker: DualCheckOfflineMarker

    fun beforeLoopStartThen_100130_tryMoveLockingZone() {

        // check
        if (isDisposed()) {
            beforeLoopStartThen_100130_tryMoveLockingZone_log("return disposed")
            return
        }

        // state
        val onlinestate = robotstate ?: return

        // 校验当前状态是否与发送指令时的状态一致
        if (!isStateUpToDate()) {
            return
        }

        val ismoving = ismoving()
        beforeLoopStartThen_100130_tryMoveLockingZone_log("moving=$ismoving")
        // When stopped after a rotate that reached its target angle, or after any straight or side
        // move, the lock shrinks back to the current position instead of extending ahead.
        if (!ismoving) {
            val last_chas_cmd = lastchascmd()
            if (last_chas_cmd != null) {
                // after rotating
                val cmd = last_chas_cmd.cmd
                if (cmd is ChasRotateCmd && PointHelper.angleequals(cmd.angle, onlinestate.chasOrientation)) {

                    // lock detection model
                    beforeLoopStartThen_100130_tryMoveLockingZone_log("after rotating")
                    toLockChasPosition("after rotating")
                    return
                }

                if (cmd is ChasForwardCmd
                    || cmd is ChasBackwardCmd
                    || cmd is SideForwardCmd
                    || cmd is SideBackwardCmd
                ) {

                    // lock detection model
                    beforeLoopStartThen_100130_tryMoveLockingZone_log("after moving")
                    toLockChasPosition("after moving")
                    return
                }

                beforeLoopStartThen_100130_tryMoveLockingZone_log("none after moving/rotating")
                return
            }
        }

        // forwardmoving state
        if (!(isforwardmoving() || isbackwardmoving() || issidemoving())) {
            return
        }

        // With Rule38 enabled, listeners may trim the planned path to what is still ahead; a null
        // rest list leaves the plan as is.
        if (Rule38PrelockingDirection.enabled(info.sceneId)) {
            val event = AfterRobotMovedEvent(this, plannedpathlist)
            EventBusService.raise(event)
            val restPathList = event.restPathList
            if (null != restPathList) {
                setPlannedPathList(restPathList)
            }
        }

        if (nextPassingPoint.isEmpty()) {
            beforeLoopStartThen_100130_tryMoveLockingZone_log("return nextpassingpoint.isEmpty")
            return
        }
        val dst = nextPassingPoint
        // A move zone is only built if the destination point itself is already locked.
        if (!collisionlocking(dst.x, dst.y)) {
            beforeLoopStartThen_100130_tryMoveLockingZone_log("WARNING not locking $dst")
            return
        }
        val shapekey =
            "update (" + DoubleExtension.format(onlinestate.posX, 3) + "," +
                    DoubleExtension.format(onlinestate.posY, 3) + ") to (" +
                    DoubleExtension.format(dst.x, 3) + "," +
                    DoubleExtension.format(dst.y, 3) + ") a=" +
                    DoubleExtension.format(onlinestate.chasOrientation, 1)

        // The key encodes start, destination (3 decimals) and heading (1 decimal); an identical
        // key means this exact shape is already held, so locking again is skipped.
        if (shapekey == mCollisionManager.lockingkey(robotId, gDefaultZone)) {
            beforeLoopStartThen_100130_tryMoveLockingZone_log("return already locking $shapekey")
            return
        }
        val pathangle = PointHelper.normalize_degree_0to360(
            PointHelper.getP2PAngle(
                x1 = onlinestate.posX,
                y1 = onlinestate.posY,
                x2 = dst.x,
                y2 = dst.y
            )
        )
        val chasanglefw = PointHelper.normalize_degree_0to360(onlinestate.chasOrientation)
        val chasanglebw = PointHelper.normalize_degree_0to360(onlinestate.chasOrientation + 180)
        val chasangleside1 = PointHelper.normalize_degree_0to360(onlinestate.chasOrientation + 90)
        val chasangleside2 = PointHelper.normalize_degree_0to360(onlinestate.chasOrientation - 90)

        // The zone is locked only when the path direction matches the travel mode: chassis heading
        // for forward, heading plus 180 for backward, heading plus or minus 90 for side moves. Any
        // other combination only logs.
        if (
            (isforwardmoving() && PointHelper.angleequals(chasanglefw, pathangle))
            || (isbackwardmoving() && PointHelper.angleequals(chasanglebw, pathangle))
            || (
                    issidemoving() && (PointHelper.angleequals(
                        chasangleside1,
                        pathangle
                    ) || PointHelper.angleequals(chasangleside2, pathangle))
                    )

        ) {
            val shape = shape_by_path(dst)
            val locked = mCollisionManager.lock(robotId, gDefaultZone, shapekey, shape)
            if (!locked) {
                beforeLoopStartThen_100130_tryMoveLockingZone_log("WARNING failed locking $shapekey")
                return
            }
        } else {
            beforeLoopStartThen_100130_tryMoveLockingZone_log("return invalid angle, shape=$shapekey")
        }
    }

    fun afterSyncRobotStateThen_100_toRaiseEvent(oldState: RobotState?) {

        val newState = robotstate
        // A state with the same timestamp as the previous one is dropped, so listeners see each
        // sample once. The first sync, with a null old state, always raises.
        if (oldState != null && newState.timeInMillis == oldState.timeInMillis) {
            // duplicate state ?
            return
        }

        // The event object is shared and refilled on every call, so listeners must not keep it
        // past the raise.
        gAfterSyncRobotStateEvent.oldState.set(oldState)
        gAfterSyncRobotStateEvent.newState.set(newState)
        EventBusService.raise(gAfterSyncRobotStateEvent)
    }

    fun shape_by_path(dst: PointModel): IShape {

        val timeOffset = Mutable(Helpers.now())
        val event = BeforeComputePathShapeEvent(this, dst)
        EventBusService.raise(event)

        val robotinfo: RobotInfo
        // The robot info is copied only when a listener changed the radar length by 1e-3 or more,
        // so the shared info is never altered for one shape.
        if (abs(event.radar_length - info.radarLength) < 1e-3) {
            robotinfo = info
        } else {
            robotinfo = info.copy()
            robotinfo.radarLength = event.radar_length
        }
        val shape = mCollisionManager.shapebypath(
            robotinfo,
            timeOffset,
            0L,
            scenemodel().info.timedFlag,
            posx(),
            posy(),
            dst,
            robotstate.linearSpeed,
            dst.rotateFlag,
            isSideMoveTo(dst)
        )
        return shape
    }

    // 判断是否是侧向移动，这里只判断即将锁定的区域是否为侧向移动区域
    private fun isSideMoveTo(dst: PointModel): Boolean {
        // The last path of the next passing segment decides when it ends at dst; otherwise the
        // leaving path from the current point to dst is used, and no match means not a side move.
        val pathList = nextPassingPath.pathList
        if (pathList.isNotEmpty() && pathList.last().dst.pointId == dst.pointId) {
            return pathList.last().sideMove()
        }
        val current = pos() ?: return false
        val currentPath =
            current.leavingPathList.firstOrNull { path: PathModel -> path.dst.pointId == dst.pointId }
        return currentPath?.sideMove() ?: false
    }

    fun afterLoopStartThen_110100_tryDispose() {
        FunctionTracker.begin(this, "tryDispose", 605, null) {

            if (requiredDisposing) {
                afterLoopStartThen_110100_tryDispose_log("WARNIGN requiredDisposing == true")
                // The flag is cleared before setting disposedFlag so the afterDisposed chain is
                // raised only once per request.
                if (requiredDisposing) {
                    requiredDisposing = false
                    disposedFlag = true
                    afterLoopStartThen_110100_tryDispose_log("WARNING robot disposed, will raise afterDisposed")
                    raise("afterDisposed")
                }
            }
        }
    }

    fun isOnline(): Boolean {
        return !isOffline()
    }

    fun isOffline(): Boolean {
        return offlinemarker.alreadymarked()
    }

    fun afterLoopStartThen_110110_DetectSessionChanged() {

        FunctionTracker.begin(
            this,
            "afterLoopStartThen_110110_DetectSessionChanged",
            634,
            null
        ) {

            // A null session counts as empty, so losing the session also counts as a change and
            // raises afterSessionChanged.
            val session = robotstate.session ?: ""

            if (session == webSocketSession) {
                return
            }

            afterLoopStartThen_110110_DetectSessionChanged_log("$webSocketSession >> $session")
            webSocketSession = session
            raise("afterSessionChanged")
        }
    }

    fun afterSessionChangedThen_110_handlesessionchanged() {
        val onlinestate = robotstate
        if (onlinestate == null) {
            afterSessionChangedThen_110_handlesessionchanged_log("return state is null")
            return
        }
        afterSessionChangedThen_110_handlesessionchanged_log(
            "chastaskno=${onlinestate.chasTaskNo}, " +
                    "lifttaskno=${onlinestate.liftTaskNo}, " +
                    "state=$onlinestate"
        )
    }

    /**
     * Chassis idle requires, in order: not disposed, online, state caught up with the last
     * command, chassis idle and available, and the current position locked in the collision
     * manager.
     */
    fun isChasIdle(): Boolean {

        val detailed = loggingflags.chas_idle

        // check
        if (isDisposed()) {
            isChasIdle_log("return disposed")
            return false
        }

        if (isOffline()) {
            isChasIdle_log("return offline")
            return false
        }

        // 最后执行的指令已响应
        if (!isStateUpToDate()) {
            isChasIdle_log("return !isStateUpToDate")
            return false
        }

        val onlinestate = robotstate

        // idle
        if (!onlinestate.chasidle()) {
            isChasIdle_log("return !state.chasidle")
            return false
        }

        // available
        if (onlinestate.notavaiable()) {
            isChasIdle_log("return state.notavaiable")
            return false
        }

        // locking to current position
        if (!collisionlocking(onlinestate.posX, onlinestate.posY)) {
            isChasIdle_log(
                "return !locking Point(" +
                        "${"%.3f".format(onlinestate.posX)}, " +
                        "${"%.3f".format(onlinestate.posY)})"
            )
            return false
        }

        return true
    }

    // 当前的状态是否与发送指令时的状态一致
    fun isStateUpToDate(): Boolean {
        val onlinestate = robotstate
        val gate = cmdGateState
        // 发送指令后须等待一段宽限时间，状态才视为最新
        val freshnessGraceMs =
            if (Vda5050Env.isVda5050Vehicle(robotId)) Vda5050Env.stateFreshnessGraceAfterCmdMs() else MIN_CMD_RUN_MILLIS
        // A state sampled before the send time plus the grace period cannot reflect the last
        // command, so it is stale regardless of its task numbers. VDA5050 vehicles use their own
        // grace value; others use RCS_MIN_CMD_RUN_MILLIS.
        if (onlinestate.timenanos < gate.lastSentTime + TimeUnit.MILLISECONDS.toNanos(freshnessGraceMs)) {
            return false
        }
        val lastNO = gate.lastCmdNO

        isStateUpToDate_log(
            "vdaEff=${onlinestate.vdaEffectiveTaskNo} chas=${onlinestate.chasTaskNo} lift=${onlinestate.liftTaskNo} last=${onlinestate.lastTaskNo} sent=${gate.lastCmdNO}"
        )

        val vdaState = Vda5050Env.isVda5050Vehicle(robotId)
        // For VDA5050 vehicles a positive effective task number that has reached the last sent
        // number is enough; zero is treated as not yet reported.
        if (vdaState && onlinestate.vdaEffectiveTaskNo > 0L && onlinestate.vdaEffectiveTaskNo >= lastNO) {
            return true
        }
        // 应用号须追上最后下发号
        if (onlinestate.lastReceivedCmdNO() >= lastNO) {
            return true
        }

        // 指令超时判断
        val now = Helpers.nanos()
        val diff = now - gate.lastSentTime
        // The live alert fires on every stale check once five seconds have passed since the send,
        // independent of the configured AGV_CMD_TIMEOUT_SECONDS used below.
        if (diff > TimeUnit.SECONDS.toNanos(5L)) {
            EventBusService.raise(
                LiveAlertMsg(
                    this.javaClass.simpleName,
                    1194,
                    "${robotId}号车 指令($lastNO)超时",
                    robotId,
                    info.sceneId
                )
            )
        }
        // Only after the configured timeout is the rollback raised; the method still returns false
        // so callers keep waiting this round.
        if (isLastCmdTimeout()) {
            isStateUpToDate_log("WARNING last cmd timeout")
            raise("afterAgvCmdTimeout")
        }
        return false
    }

    fun afterAgvCmdTimeoutThen_100_toRollbackAgvCmdno() {
        val state = robotstate ?: return
        val offset = max(state.liftTaskNo, state.chasTaskNo)

        afterAgvCmdTimeoutThen_100_toRollbackAgvCmdno_log(
            "state.liftno=${state.liftTaskNo} " +
                    "state.chasno=${state.chasTaskNo} " +
                    "offset=$offset"
        )

        // Rolling the expected command number back to the larger of the lift and chassis task
        // numbers lets the next state pass the catch-up check; the send time is kept so the grace
        // window is unchanged.
        cmdGateState = CmdGateState(offset, cmdGateState.lastSentTime)
    }

    /**
     * Lift idle uses the same checks as chassis idle but without requiring a position lock.
     */
    fun isLiftIdle(): Boolean {

        val detailed = loggingflags.lift_idle

        // check
        if (isDisposed()) {
            isLiftIdle_log("return disposed")
            return false
        }

        if (isOffline()) {
            isLiftIdle_log("return offline")
            return false
        }

        // 最后执行的指令已响应
        if (!isStateUpToDate()) {
            isLiftIdle_log("return !this.isStateUpToDate")
            return false
        }

        val onlinestate = robotstate

        // available
        if (onlinestate.notavaiable()) {
            isLiftIdle_log("return state.notavaiable")
            return false
        }

        // idle
        if (!onlinestate.liftidle()) {
            isLiftIdle_log("return !state.liftidle")
            return false
        }

        return true
    }

    fun isLastCmdTimeout(): Boolean {
        // True once AGV_CMD_TIMEOUT_SECONDS have passed since the last send, measured on the
        // nanosecond clock.
        val timeout = TimeUnit.SECONDS.toNanos(RCSEnv.AGV_CMD_TIMEOUT_SECONDS)
        val expired = Helpers.nanos() - cmdGateState.lastSentTime
        return expired >= timeout
    }

    fun afterDisposedThen_ShutdownWorkerThread() {

        afterDisposedThen_ShutdownWorkerThread_log("robotId=${robotId}")
    }

    fun afterDisposedThen_100_UnlockPoints() {

        toUnlockPoints()
    }

    fun afterDisposedThen_120_RaiseTaskCanceled() {
        val taskid = currenttaskid()
        // A task id of zero or below means no current task, so no cancel request is raised.
        if (taskid > 0) {
            raise("aftertaskcancelled", CancelDutyRequest(this, taskid, SystemCaller.rcs))
        }
    }

    fun afterDisposedThen_130_ClearActorQueue() {
        // Cleared under the queue's own lock so it does not race with threads adding to the queue.
        synchronized(actorqueue) {
            actorqueue.clear()
        }
    }

    fun afterDisposedThen_140_raiserobotdisposed() {

        EventBusService.raise(RobotDisposedEvent(this))
    }

    private fun toUnlockPoints() {
        // Releases every lock held by this robot, across all zones.
        mCollisionManager.release(robotId)
        toUnlockPoints_log("locking released")
    }

}
