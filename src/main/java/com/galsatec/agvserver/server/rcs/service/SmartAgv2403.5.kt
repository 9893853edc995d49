package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.alertcenter.planning.AGVPositionLockingStateEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.LockTask
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.collision.CollisionLayers
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.ICollisionManager
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.TaskStackEntry
import com.galsatec.agvserver.server.staticrules.rules.Rule19PrelockingCirclePointOnMainroad
import com.galsatec.agvserver.server.staticrules.rules.Rule45SpecialChasSizeOnPoint
import com.galsatec.common.collections.IStack
import com.galsatec.common.strings.DoubleExtension

import java.util.Queue
import kotlin.math.abs

class SmartAgv2403(
    info: RobotInfo,
    private val actorqueue: Queue<Runnable>,
    private val pendingtasklist: Queue<TaskInfo>,
    private val outertaskstack: IStack<TaskStackEntry>,
    private val innertaskstack: IStack<TaskStackEntry>
) : Runnable {
    companion object {
        /**
         * chas position lock, circle position lock zone
         */
        val gDefaultZone: Int = CollisionLayers.DefaultLayer.no
    }

    private val robotId: Long

    @Volatile
    private var info: RobotInfo

    private val name: String

    private var mCollisionManager: ICollisionManager

    init {
        this.name = info.name
        this.info = info
        this.robotId = info.robotId
        mCollisionManager = collisionmanager()
    }

    /**
     * Defaults to canceled when no status is given.
     */
    private fun toUnlockTask(newstatus: TaskStatus = TaskStatus.canceled) {
        val task = currenttask()
        // Inner tasks and the empty task have no stored record, so only outer tasks are updated
        // and unlocked.
        if (task.isempty() || task.isinnertask()) return
        val taskid = task.taskId
        toUnlockTaskLog("taskId=$taskid, newstatus=$newstatus")
        val info = TaskInfoService.get(taskid)
        if (info == null) {
            toUnlockTaskLog("WARNING task not found $taskid")
            return
        }
        // Passes the status read just above as oldstatus; if the update fails it is logged, and
        // the task lock is still released.
        val ok = TaskInfoService.updateStatus(
            taskId =taskid,
            newstatus = newstatus.code,
            oldstatus = info.statusId.toInt(),
            robotId, robotstate.mileage
        )
        if (ok == false) {
            toUnlockTaskLog("WARNING failed TaskInfoService.updateStatus: taskid=$taskid newstatus=$newstatus")
        }
        LockTask.unlock(robotId, taskid, name)
    }

    fun afterLoopStartThen_110120_TryLockAround() {
        FunctionTracker.begin(this, "afterLoopStartThen_110120_TryLockAround", 852) {
            toLockAround()
        }
    }

    fun toLockAround() {
        if (isDisposed()) {
            toLockAroundLog("return disposed")
            return
        }
        if (isOffline()) {
            toLockAroundLog("return offline")
            return
        }
        val scene = scenemodel()
        if (scene.info.sceneId <= 0) {
            toLockAroundLog("return empty scene")
            return
        }
        val state = robotstate
        if (state.robotId <= 0) {
            toLockAroundLog("return empty state")
            return
        }
        if (!isStateUpToDate()) {
            toLockAroundLog("return state not updated")
            return
        }
        if (state.chasdoing()) {
            toLockAroundLog("return state.chasdoing")
            return
        }
        // Locks only while the robot stands still, treating any linear speed within 0.001 of zero
        // as stopped.
        if (abs(state.linearSpeed) > 0.001) {
            toLockAroundLog("return state.linearSpeed > 0.001")
            return
        }
        toLockChasPosition("toLockAround")
    }

    /**
     * 确保车身站在此处时不会发生碰撞
     */
    fun toLockChasPosition(cause: String? = null) {
        if (isDisposed()) {
            toLockChasPositionLog("return disposed")
            return
        }
        val state = robotstate
        val posinfo = pos()
        val posx = state.posX
        val posy = state.posY
        val circleflag = Rule19PrelockingCirclePointOnMainroad.prelock(this.info.sceneId, posx = posx(), posy = posy(), orientation = state.chasOrientation)
        val shapekey = "position=(${DoubleExtension.format(posx, 2)},${DoubleExtension.format(posy, 2)}" +
                " angle=${DoubleExtension.format(state.chasOrientation, 1)} circle=${circleflag})"
        val locking = mCollisionManager.lockingkey(robotId, gDefaultZone)
        // The key encodes position to 0.01, angle to 0.1 and the circle flag, so a robot that has
        // not moved past that rounding keeps its current lock and nothing is re-locked.
        if (locking == shapekey) {
            toLockChasPositionLog("return locking.key=$shapekey cause=$cause")
            return
        }
        toLockChasPositionLog("shape=$shapekey, cause=$cause")
        // Coordinates outside the scene bounds are refused before any shape is built, but only
        // after the key comparison, so an existing identical lock still returns early.
        if (posx !in RCSEnv.RCS_SCENE_MIN_XY..RCSEnv.RCS_SCENE_MAX_XY) {
            toLockChasPositionLog("WARNING invalid posx")
            return
        }
        if (posy !in RCSEnv.RCS_SCENE_MIN_XY..RCSEnv.RCS_SCENE_MAX_XY) {
            toLockChasPositionLog("WARNING invalid posy")
            return
        }
        // Works on a copy so the size override for this point does not change the shared info.
        val robotinfo = this.info.copy()
        Rule45SpecialChasSizeOnPoint.overwrite(robotinfo, posx, posy)
        val chasshape = mCollisionManager.staticchas(robotinfo, posx, posy, state.chasOrientation)
        // The rotation circle is added only when the point allows rotating and the circle prelock
        // rule applies, and then only if collisionlocking accepts it; otherwise just the chassis
        // shape is locked.
        val fullshape = if (posinfo?.rotateFlag == true && circleflag) {
            val rotateshape = collisionmanager().createCircleShape(posinfo.x, posinfo.y, robotinfo.minradius())
            if (collisionlocking(rotateshape)) {
                CompositeShape(listOf(chasshape, rotateshape))
            } else {
                chasshape
            }
        } else {
            chasshape
        }
        // A failed lock is only logged; the event below still reports the result, so listeners see
        // locked=false.
        val locked = mCollisionManager.lock(robotId, gDefaultZone, shapekey, fullshape)
        if (!locked) {
            toLockChasPositionLog("WARNING locking failed")
        }
        EventBusService.raise(AGVPositionLockingStateEvent(robotId, locked, posx, posy))
    }

    fun afterLoopStartThen_110130_tryInsertPendingTasks() {
        FunctionTracker.begin(this, "afterLoopStartThen_110130_TryInsertPendingTasks", 973) {
            val tl: Queue<TaskInfo> = pendingtasklist
            if (tl.isEmpty()) return
            // The emptiness check is repeated inside the lock because the queue may be drained
            // between the unlocked check and entering synchronized.
            synchronized(tl) {
                if (tl.isNotEmpty()) {
                    // Walks the queue from its newest entry back to its oldest, so on these LIFO
                    // stacks the oldest pending task is pushed last and sits on top.
                    for (taskinfo in tl.reversed()) {
                        val entry = TaskStackEntry(taskinfo)
                        if (taskinfo.isinnertask()) {
                            afterLoopStartThen_110130_tryInsertPendingTasksLog("inner $taskinfo")
                            innertaskstack.push(entry)
                        } else {
                            afterLoopStartThen_110130_tryInsertPendingTasksLog("outer $taskinfo")
                            outertaskstack.push(entry)
                        }
                    }
                    // Cleared under the same lock as the copy, so a task added concurrently cannot
                    // be dropped unseen.
                    tl.clear()
                    raise("afterInsertPendingTask")
                }
            }
        }
    }

    fun afterInsertPendingTaskThen_200_cleartargetpoint() {
        log("afterinsertpendingtaskthen_200_cleartargetpoint")
        setTargetPoint(
            scenemodel(),
            PointModel.gEmptyPoint,
            PointModel.gEmptyPoint
        )
    }

    fun afterInsertPendingTaskThen_400_raisetaskingbindingevent() {
        log("afterinsertpendingtaskthen_300_raisetaskingbindingevent")
        EventBusService.raise(AfterTaskBindingEvent(this, currenttask()))
    }

    fun afterLoopStartThen_110140_TryActorQueue() {
        if (isDisposed() || actorqueue.isEmpty()) return
        FunctionTracker.begin(this, "afterLoopStartThen_110140_TryActorQueue", 1030) {
            val actionlist = ArrayList<Runnable>()
            // Actions are copied out and the queue is cleared under the lock, then run outside it,
            // so an action that enqueues more work does not block and its work runs on the next
            // pass.
            synchronized(actorqueue) {
                actionlist.addAll(actorqueue)
                actorqueue.clear()
            }
            actionlist.forEach {
                // Each action is isolated; one failure is logged and the remaining actions still
                // run.
                runCatching {
                    it.run()
                }.onFailure {
                    afterLoopStartThen_110140_TryActorQueueLog(it.stackTraceToString())
                }
            }
        }
    }

    /**
     * Orders higher scoreScalar first, then lower taskId on ties; for example scores 5 and 3 put
     * the 5 first, and two tasks scoring 4 with ids 7 and 9 put 7 first. A null on either side
     * compares as equal.
     */
    val gTaskBindingComparator = Comparator<TaskInfo> { a, b ->
        if (a == null || b == null) {
            return@Comparator 0
        }
        val p = -a.scoreScalar().compareTo(b.scoreScalar())
        if (p != 0) return@Comparator p
        return@Comparator a.taskId.compareTo(b.taskId)
    }
}
