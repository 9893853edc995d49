package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.constant.GoalLevel
import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.event.AfterPlanningPassingPointEvent
import com.galsatec.agvserver.server.event.BeforeQueryOuterPlannerEvent
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.CollisionLayers
import com.galsatec.agvserver.server.rcs.collision.CollisionService
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.ICollisionManager
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.model.GoalLog
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.planning.PathUser
import com.galsatec.agvserver.server.staticrules.AfterSettingGoalEvent
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.rules.Rule38PrelockingDirection
import com.galsatec.common.Helpers
import kotlin.math.roundToInt

class SmartAgv2403 : Runnable {

    @Volatile
    private var info: RobotInfo
    @Volatile
    private var prioritylevel = TaskPriorityCode.invalid.code
    private val robotId: Long

    private val goallogs: SizeLimitedLinkedQueue<GoalLog>

    private var mCollisionManager: ICollisionManager

    private val pathuser: PathUser
    private lateinit var lastLockedPaths: List<Long>

    fun setTargetPoint(scene: SceneModel, pos: PointModel, dst: PointModel) {
        setTargetPointLog("cur=$pos, dst=$dst")
        // The goal is logged before any early return, so every request is recorded even when it is
        // rejected.
        goallogs.add(GoalLog(this.robotId, dst.pointId, Helpers.now()))

        // Arriving at the destination, or an empty destination, clears the path instead of
        // planning.
        if (pos.pointId == dst.pointId || dst.isEmpty()){
            setEmptyPath(dst)
            setTargetPointLog("return cur === dst || dst.isEmpty")
            return
        }
        val state = robotstate
        if (state == null){
            setTargetPointLog("return state null")
            return
        }

        val goalevent1 = AfterSettingGoalEvent(this, dst)
        FunctionTracker.begin(this, "setTargetPoint", 1588, "goalevent robot=$robotId") {
            EventBusService.raise(goalevent1)
        }
        val goal = goalevent1.newgoal


        val obstacleevent = BeforeCollectingObstaclesEvent(this, goal)
        FunctionTracker.begin(this, "setTargetPoint", 1599, "obstacleevent robot=$robotId") {
            EventBusService.raise(obstacleevent)
        }
        // A cancelled obstacle event ends the call before any locked paths or priority are
        // touched.
        if (obstacleevent.cancelled) {
            setTargetPointLog("return obstacleevent.cancelled")
            return
        }
        // A handler may replace the goal; without a replacement the goal chosen after
        // AfterSettingGoalEvent stays.
        val goal2 = obstacleevent.newgoal ?: goal

        val lockedpathset = filterLockedPathSet()
        // Paths disabled by obstacle handlers and paths from filterLockedPathSet are merged into
        // one set, so either source keeps a path out of planning.
        val disabledPathSet = (obstacleevent.disabledpaths + lockedpathset).toMutableSet()

        // Stored before the outer planner is queried, so it reflects this call even when an
        // external planner handles the goal.
        lastLockedPaths = disabledPathSet.toList()
        prioritylevel = TaskPriorityCode.invalid.code

        // Any Throwable from planning is caught and only logged, so a failed plan leaves the robot
        // with its previous state instead of propagating to the caller.
        try {
            val outerPlannerEvent = BeforeQueryOuterPlannerEvent(this, pos, goal2, obstacleevent.goalblocking)
            EventBusService.raise(outerPlannerEvent)
            // 使用外部planner
            if (outerPlannerEvent.handled) {
                destpoint = outerPlannerEvent.goal
                setTargetPointLog("BeforeQueryOuterPlannerEvent.handled=true msg=${outerPlannerEvent.message}")
                return
            }
            val defaultpriority = currenttask().priority
            setTargetPointMoveto(obstacleevent, disabledPathSet, this, pos, scene, state, goal2, defaultpriority, GoalLevel.Default)
        } catch (e: Throwable) {
            setTargetPointLog("WARNING ${e.stackTraceToString()}")
        }
    }

    fun setTargetPath(pos: PointModel, dst: PointModel, pathList: PathListModel, avoidflag: Boolean = false, rule38flag: Boolean = true) {
        setTargetPathLog("pos=${pos.pointId} dst=${dst.pointId} avoid=$avoidflag pl=${pathList.pointList.map { it.pointId }}")
        // Avoidance paths change only the actual path; the destination and planned path keep the
        // real goal.
        if (!avoidflag) {
            this.destpoint = dst
            this.setPlannedPathList(pathList.pathList)
        }

        this.actualpathlist = pathList.pathList
        if (rule38flag) {
            if (Rule38PrelockingDirection.enabled(info.sceneId)) {
                mPlanningContext?.pathLimitationContext?.apply {
                    this.applyPathList(pathuser, this@SmartAgv2403.actualpathlist)
                }
            }
        }
        FunctionTracker.begin(this, "setTargetPath", 1677, "robot=$robotId"){
            try {
                // 合并相同角度的节点
                val mergedPathList = PointHelper.mergePathByAngle(pathList.pointList)
                if(mergedPathList.isEmpty()){
                    setTargetPathLog("return empty merged path")
                    return@begin
                }
                // 只保留角度有变化的拐点
                val keyPointList = PointHelper.getTurningPoints(mergedPathList)
                setTargetPathLog("turning points=${keyPointList.map { it.pointId }}")

                // The first turning point other than the current position is the next target; if
                // none exists the task is reported failed.
                val nextp = keyPointList.firstOrNull { it.id != pos.id }
                if (nextp == null) {
                    setTargetPathLog("return failed keyPointList.firstOrNull")
                    raise("afterTaskFailed", "none path from $pos to $dst")
                    return@begin
                }
                // The merged segment ending at that turning point becomes the next passing path,
                // so the robot moves one straight run at a time.
                val keypath = mergedPathList.firstOrNull { it.last.pointId == nextp.pointId }
                if (keypath == null) {
                    setTargetPathLog("return first turning point is null")
                    return@begin
                }
                nextPassingPath = keypath
                val rawnextpoint = nextPassingPath.last
                internalSetPassingPoint(rawnextpoint, "setTargetPath 1891")
                val event = AfterPlanningPassingPointEvent(this, pos, dst, nextPassingPath, rawnextpoint)

                EventBusService.raise(event)
                setTargetPathLog("passing point=$rawnextpoint")
                raise("afterSetPassingPoint")
            } catch (e: Throwable) {
                setTargetPathLog(e.stackTraceToString())
            }
        }
    }

    fun afterSetPassingPointThen_100_tryChasMove() {
        tryChasMove()
    }

    /**
     * Lockable only when a shortest path exists and its swept shape can be locked on every
     * collision layer.
     */
    private fun lockableto(dst: PointModel): Boolean {
        val chasangle = chasangle()
        val currentPos = pos() ?: return false
        // Planning here ignores disabled paths, so it does not match the set used by
        // setTargetPoint.
        val pathlist = scenemodel().findShortestPath(currentPos, dst, chasangle.roundToInt(), 0, emptySet(), info.canSideMove())
        if (pathlist != null) {
            val hshapelist = CollisionService.shapebypath(info, currentPos, pathlist.pointList, chasangle)
            return collisionlockable(CompositeShape(hshapelist))
        }
        return false
    }

    /**
     * Returns null when there is no passing point, no position, or no path to it.
     */
    fun passingshape() : IShape? {
        val chasangle = chasangle()
        val dst = nextPassingPoint
        if (dst.isEmpty()) {
            return null
        }
        val currentPos = pos() ?: return null
        scenemodel().findShortestPath(currentPos, dst, chasangle.roundToInt(), 0, emptySet(), info.canSideMove())?.run {
            val shapelist = CollisionService.shapebypath(info, currentPos, pointList, chasangle)
            return CompositeShape(shapelist)
        }
        return null
    }

    /**
     * Requires every layer to accept the shape; one refusing layer blocks it.
     */
    fun collisionlockable(shape: IShape) : Boolean {
        return CollisionLayers.entries.all {
            mCollisionManager.lockable(robotId, it.no, shape)
        }
    }
    /**
     * True if the shape is already locked on any layer.
     */
    fun collisionlocking(shape: IShape) : Boolean {
        return CollisionLayers.entries.any {
            mCollisionManager.locking(robotId, it.no, shape)
        }
    }
    /**
     * Blockers from all layers are concatenated, so a robot blocking on several layers appears
     * more than once.
     */
    fun collisiongetblockers(shape: IShape) : List<Long> {
        val blockrobots = CollisionLayers.entries.map {
            mCollisionManager.getblockers(robotId, it.no, shape)
        }.flatten()
        return blockrobots
    }
    fun collisionlocking(x:Double, y:Double) : Boolean {
        return CollisionLayers.entries.any {
            mCollisionManager.locking(robotId, it.no, x, y)
        }
    }
}
