/*
 * Holds a snapshot of one robot's transfer: its current scene and point, the source and
 * destination scenes, and the carrying and released flags. It answers the questions the moving
 * rules ask. Scene and point checks only compare ids held in the snapshot. Each lift property
 * looks up the robot's bound lift through LiftPointService and makes its own STATUS call, so
 * reading the same property twice can give different answers. A missing binding, config, door type
 * or status makes any lift check false.
 */
package com.galsatec.agvserver.server.shelftransfer.movingrules

import com.galsatec.agvserver.server.domain.TaskTransfer
import com.galsatec.agvserver.server.lift.DefaultLiftCallService
import com.galsatec.agvserver.server.lift.LiftPointService
import com.galsatec.agvserver.server.pubsub.model.lift.LiftActions
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * 移动状态
 */
data class MovingState(
    val robot: SmartAgv2403,
    val scene: SceneModel,
    val transfer: TaskTransfer,
    val srcScene: SceneModel,
    val dstScene: SceneModel,
    val position: PointModel,
    val carrying: Boolean = false,
    val released: Boolean = false,
) {
    fun atLiftPoint(): Boolean //--AGV是否到达了电梯点
        = LiftPointService.isLiftPoint(position.pointId)

    fun atSrcScene(): Boolean  //--AGV是否到达了源场景
        = scene.sceneid == srcScene.sceneid

    fun atDstScene(): Boolean //--AGV是否到达了目标场景
        = scene.sceneid == dstScene.sceneid

    /**
     * Compares the floor configured for the bound lift in the source scene with the floor the lift
     * reports now; the door is not checked here.
     */
    val isLiftAtSrcFloor: Boolean //--电梯是否在源场景启动位置（已到达）
        get() {
            val liftBound = LiftPointService.getBoundLift(robot.robotId, srcScene.sceneid) ?: return false
            val liftConfig = LiftPointService.getLiftConfig(liftBound.liftNo, srcScene.sceneid) ?: return false
            val srcFloorNO = liftConfig.floorNo
            val door = liftBound.doorType ?: return false
            // A null status from the lift call is treated as not at the floor, the same as a floor
            // mismatch.
            val status = DefaultLiftCallService.call(liftBound.liftNo, 0, door, LiftActions.STATUS)
                ?: return false
            return srcFloorNO == status.floorNo
        }

    /**
     * Same lookup as isLiftAtSrcFloor, but uses the destination scene's binding and configured
     * floor.
     */
    val isLiftAtDstFloor: Boolean
        get() {
            val liftBound = LiftPointService.getBoundLift(robot.robotId, dstScene.sceneid) ?: return false
            val liftConfig = LiftPointService.getLiftConfig(liftBound.liftNo, dstScene.sceneid) ?: return false
            val dstFloorNO = liftConfig.floorNo
            val door = liftBound.doorType ?: return false
            val status = DefaultLiftCallService.call(liftBound.liftNo, 0, door, LiftActions.STATUS)
                ?: return false
            return dstFloorNO == status.floorNo
        }

    /**
     * Same lookup, keyed on the scene the robot is in now; Rule02 and Rule03 use it to choose
     * between entering the lift and waiting.
     */
    val isLiftAtCurFloor: Boolean
        get() {
            val liftBound = LiftPointService.getBoundLift(robot.robotId, scene.sceneid) ?: return false
            val liftConfig = LiftPointService.getLiftConfig(liftBound.liftNo, scene.sceneid) ?: return false
            val curFloorNO = liftConfig.floorNo
            val door = liftBound.doorType ?: return false
            val status = DefaultLiftCallService.call(liftBound.liftNo, 0, door, LiftActions.STATUS)
                ?: return false
            return curFloorNO == status.floorNo
        }

    /**
     * Uses the lift bound in the current scene and reports its door state whatever floor the lift
     * is on, so callers pair it with a floor check.
     */
    val isLiftDoorOpened: Boolean //--电梯门是否打开
        get() {
            val liftBound = LiftPointService.getBoundLift(robot.robotId, scene.sceneid) ?: return false
            val door = liftBound.doorType ?: return false
            val status = DefaultLiftCallService.call(liftBound.liftNo, 0, door, LiftActions.STATUS)
                ?: return false
            return status.isDoorOpened()
        }

    /**
     * True when the robot's point is the start or end of any path on the shortest route from the
     * bound lift's waiting point to its lift point. The route is planned with the chassis angle
     * taken from the waiting point's first leaving path, rounded to whole degrees, so 89.6 becomes
     * 90.
     */
    fun onWayToLift(): Boolean       //--AGV是否在前往电梯的路上
    {
        val liftBound = LiftPointService.getBoundLift(robot.robotId, scene.sceneid) ?: return false
        val waitingPoint = scene.pointOf(liftBound.waitPointId) ?: return false
        val leavingPath = waitingPoint.leavingPathList.firstOrNull() ?: return false
        val leavingAngle = leavingPath.leavingAngle().roundToInt()
        val liftPoint = scene.pointOf(liftBound.liftPointId) ?: return false
        val wayToLiftPathList = getWayToLiftCached(scene, waitingPoint, liftPoint, leavingAngle)
        // Matching either end of a path means the waiting point itself counts as on the way
        // whenever the route is not empty.
        return wayToLiftPathList.any { it.src.pointId == position.pointId || it.dst.pointId == position.pointId }
    }

    /**
     * True only when the current, source and destination scenes share one id; Rule04 and Rule05
     * then fire without checking lift points, and the lift rules do not fire.
     */
    fun onlyOneScene(): Boolean //--是否仅在一个场景
    {
        return scene.sceneid == srcScene.sceneid && scene.sceneid == dstScene.sceneid
    }

    companion object {
        /**
         * Shared by every MovingState; an entry is dropped after one day without being read.
         */
        val gWayToLiftCache: Cache<String, List<PathModel>> = CacheBuilder
            .newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build()

        /**
         * 电梯等待点到电梯点的最短路径
         */
        fun getWayToLiftCached(
            scene: SceneModel, from: PointModel,
            to: PointModel, chasAngle: Int
        ): List<PathModel> {
            // The key joins the scene handle, both point ids and the angle, for example
            // "h:12>34:90", so each chassis angle gets its own route.
            val key = "${scene.handle}:${from.pointId}>${to.pointId}:${chasAngle}"
            // Get-or-compute: the shortest-path search runs only on a cache miss.
            return gWayToLiftCache.get(key) {
                val path = scene.findShortestPath(
                    from, to, chasAngle, 0, emptySet(), false
                )
                // When no route is found, an empty list is stored, so onWayToLift stays false for
                // that key until the entry expires.
                path?.pathList ?: emptyList()
            }
        }
    }
}
