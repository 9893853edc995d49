package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.event.AfterFailedLockingPassingPointEvent
import com.galsatec.agvserver.server.rcs.collision.CollisionLayers
import com.galsatec.agvserver.server.rcs.collision.CollisionService
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.ICollisionManager
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.planning.PlanningService
import com.galsatec.agvserver.server.staticrules.rules.Rule18MoveBeforeLockingForSpecialGoal
import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension.format
import java.util.ArrayList
import java.util.LinkedList
import kotlin.math.roundToInt

class SmartAgv2403(agvid: Long) : Runnable {
    @Volatile
    lateinit var info: RobotInfo
        private set

    private val robotId = agvid

    private lateinit var mCollisionManager: ICollisionManager

    fun collisionshape(): IShape {
        val shapelayers = ArrayList<IShape>()

        for (layer in CollisionLayers.entries) {
            val sp = mCollisionManager.getLockingShape(robotId, layer.no)
            if (sp != null) shapelayers.add(sp)
        }

        // No layers yields the empty shape, one layer is returned as is, and several are combined
        // so intersection checks see every layer.
        return when {
            shapelayers.isEmpty() -> IShape.Companion.empty
            shapelayers.size == 1 -> shapelayers.first()
            else -> CompositeShape(shapelayers)
        }
    }

    fun collisionhigherblocker(shape: IShape): SmartAgv2403? {
        // Returns another robot whose current locked shape overlaps the given shape and whose
        // low().no is not greater than this robot's.
        return RobotLsmService.firstOrNull { it !== this && it.collisionshape().intersects(shape) && low().no >= it.low().no }
    }

    //检查并预约到nextPassingPoint的路径：锁定成功就直接到dst点，否则尝试先到路径上可排队的passing点。
    private fun toLockPassingPoints(rotateshape: IShape? = null): Boolean {
        fun _log(msg: Any) {
            raise("toLockPassingPoints", msg)
        }

        if (isDisposed) {
            _log("return disposed")
            return false
        }

        val dst = nextPassingPoint
        if (dst.isEmpty) {
            _log("return mNextPoint.isEmpty")
            return false
        }

        val state = robotstate
        val scene = scenemodel()

        val pos = pos()
        if (pos == null) {
            _log("return null position")
            return false
        }

        // dst.isEmpty cannot be true here after the earlier return; the point check means the
        // robot is already at dst, which counts as success.
        if (dst.isEmpty || dst.pointId == pos.pointId) {
            _log("true dst.empty or dst==pos")
            return true
        }

        val shapekey2dst = "path (${state.posX.format(3)},${state.posY.format(3)}) to (${dst.x.format(3)},${dst.y.format(3)})"

        // The key encodes the current position and the target to three decimals, so a lock taken
        // earlier for the same segment from the same spot is recognised and not re-requested; any
        // movement changes the key.
        if (mCollisionManager.lockingkey(robotId, gDefaultZone) == shapekey2dst) {
            _log("already locking $shapekey2dst")
            return true
        } else {
            _log("pos=${pos.pointId} dst=${dst.pointId} rotate?=${rotateshape != null}")
        }

        //判断rule18 goal-escape.
        val filteredrules = Rule18MoveBeforeLockingForSpecialGoal.cachedlist.bysceneid(scene.info.sceneId)

        for (rule18 in filteredrules) {
            if (!rule18.isGoalMatches(dst.x, dst.y)) continue
            if (!rule18.isPositionMatches(pos.x, pos.y)) continue
            // Rule18 is applied only when dst has exactly one incoming and one outgoing path;
            // otherwise the rule is skipped and locking proceeds normally.
            if (dst.comingPathList.size == 1 && dst.leavingPathList.size == 1) {
                val threadshape = JtsShapeFactory.newpath(info, pos.x, pos.y, dst, rule18.dir)
                val lockeragvlist = collisiongetblockers(JtsShape(threadshape))
                //只支持1对1 rule18!!!
                val friendchas = if (lockeragvlist.size == 1) RobotLsmService.firstOrNull { it.robotId == lockeragvlist.first() } else null
                if (friendchas != null) {
                    val safedistance = 0.15
                    val ishasmove = friendchas.ismoving()
                    val isleaving = rule18.isLeavingGoal(friendchas, safedistance)

                    // Returning true here skips locking entirely: the robot may move only while
                    // the blocking robot is moving and already leaving the goal by at least
                    // safedistance.
                    if (ishasmove && isleaving) {
                        _log("${rule18.ruleinfo?.rulename} ${rule18.name}")
                        return true
                    }
                }
            } else {
                _log("return rule18 coming=${dst.comingPathList.size} leaving=${dst.leavingPathList.size}")
            }
        }

        //找一个有queuable passing的点，预约
        val passingpointlist = LinkedList(nextPassingPath.pointList)
        // Leading points equal to the current position are dropped so the robot never queues at
        // the point it already stands on.
        while (passingpointlist.peek()?.pointId == pos.pointId) passingpointlist.removeFirstOrNull()
        // Reversed so the queueable point closest to dst is tried first, keeping as much progress
        // as possible when the full path cannot be locked.
        val queueablepointlist = passingpointlist.reversed().filter { it.queueFlag }
        val pathshape = shape_by_path(dst)
        // The full path to dst is tried before any queue point; only if it is refused are shorter
        // locks attempted.
        if (mCollisionManager.lock(robotId, gDefaultZone, shapekey2dst, pathshape)) {
            _log("true locking $shapekey2dst")
            return true
        }

        for (queueablepoint in queueablepointlist) {
            if (gotoNearPoint(state, queueablepoint, "queued")) return true
        }

        //锁定失败时，由事件处理方提供可选的passing点
        val event = AfterFailedLockingPassingPointEvent(this, pos, dst)
        EventBusService.raise(event)
        val optionalPassingPoint = event.optionalPassingPoint
        if (optionalPassingPoint != null) {
            if (gotoNearPoint(state, optionalPassingPoint, "optional")) return true
        }

        _log("return failed locking $shapekey2dst")
        return false
    }

    fun gotoNearPoint(state: RobotState, passing: PointModel, prefix: String): Boolean {
        fun _log(msg: Any) {
            raise("gotoNearPoint", msg)
        }

        val nearkey = prefix + " (${state.posX.format(3)},${state.posY.format(3)}) to (${passing.x.format(3)},${passing.y.format(3)})"
        if (mCollisionManager.lockingkey(robotId, gDefaultZone) == nearkey) {
            // Even when the lock is already held, the passing point is set again so the robot's
            // target matches the held lock.
            internalSetPassingPoint(passing, "gotoNearPoint 3007") //这里强制要求了setpassingpoint
            _log("true already locking $nearkey")
            return true
        }
        val nearshape = shape_by_path(passing)
        //锁定期间临时切换nextPassingPoint，失败时恢复
        val originPassingPoint = nextPassingPoint
        // nextPassingPoint is switched before lock because shape_by_path and the collision manager
        // may read it; on failure it is restored so a refused queue point never becomes the
        // target.
        nextPassingPoint = passing
        if (mCollisionManager.lock(robotId, gDefaultZone, nearkey, nearshape)) {
            internalSetPassingPoint(passing, "gotoNearPoint 3019")
            _log("true locking $nearkey")
            return true
        } else {
            nextPassingPoint = originPassingPoint
        }
        return false
    }

    fun gentaskendlog(done: Boolean): String {
        return OperationLogBuilder()
                .append("task", currenttask().taskId)
                .append("done", done)
                .build()
    }

    fun gentasklog(action: String): String {
        return OperationLogBuilder()
                .append("task", currenttask().taskId)
                .append("action", action)
                .build()
    }

    //存在该log，且记录时间已过去durationMillis时返回true
    fun hastasklog(key: String, durationMillis: Long = 0L): Boolean {
        val old = tasklogs()?.get(key) ?: return false
        // With durationMillis 0 this is true as soon as the key exists; e.g. saved at 1000 with
        // duration 500 it becomes true at 1500.
        return old + durationMillis <= Helpers.now()
    }

    fun savetasklog(it: String): Boolean {
        fun _log(msg: Any) {
            raise("savetasklog", msg)
        }

        // A key is recorded only once, so repeated calls keep the first timestamp and return
        // false.
        return if (!Helpers.isTrue(tasklogs()?.has(it))) {
            _log(it)
            tasklogs()?.put(it, Helpers.now())
            true
        } else {
            false
        }
    }

    fun removeTaskLog(key: String) {
        tasklogs()?.remove(key)
    }

    fun calcShapeByPathWithPlus(pos: PointModel, angle: Int, path: PathListModel, state: RobotState, plusflag: Boolean = true): IShape {
        val chasangle = state.chasOrientation.roundToInt()
        val it = CollisionService.shapebypath(info, pos, path.pointList, angle)
        // When the path's starting angle differs from the chassis orientation, a circle of the
        // minimum radius at pos is added to cover rotation in place.
        val list = if (angle == chasangle) it else it + mCollisionManager.createCircleShape(pos.x, pos.y, info.minradius())
        val pathshape = CompositeShape(list)

        if (!plusflag) return pathshape

        val passing = PlanningService.firstturning(pos, path.pointList)
        val pluslist = calcPlusLockingShapes(destPoint(), passing, pathshape)

        // Plus shapes are appended only when present, so the plain path shape is returned
        // unchanged otherwise.
        return if (pluslist.isEmpty()) pathshape else {
            val it2 = ArrayList<IShape>()
            it2.addAll(pathshape.children)
            it2.addAll(pluslist)
            CompositeShape(it2)
        }
    }

    companion object {
        val gDefaultZone = CollisionLayers.DefaultLayer.no
    }
}
