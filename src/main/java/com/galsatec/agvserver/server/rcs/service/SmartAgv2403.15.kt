package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.GoalLevel
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.event.AfterPlanningFailedEvent
import com.galsatec.agvserver.server.event.AfterPlanningSuccessEvent
import com.galsatec.agvserver.server.event.BeforePlanningFailedEvent
import com.galsatec.agvserver.server.event.BeforePlanningSuccessEvent
import com.galsatec.agvserver.server.rcs.event.BeforeRcsMovePathReplannedEvent
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.realsta.AStarResult
import com.galsatec.agvserver.server.rcs.realsta.HeuristicsTableService
import com.galsatec.agvserver.server.rcs.realsta.MovingPlan
import com.galsatec.agvserver.server.rcs.realsta.RealSTAstarV3
import com.galsatec.agvserver.server.rcs.service.planning.PlanningLog
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.rules.Rule22OptionalGoal
import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension
import java.util.concurrent.atomic.AtomicInteger

class SmartAgv2403 : Runnable  {
    private val robotId: Long = 0
    @Volatile
    lateinit var info: RobotInfo
        private set

    private val setTargetPointLog get() = { msg: Any -> log("setTargetPoint", msg) }
    private val afterTaskCancelledLog get() = { msg: Any -> log("createcanceledtasklog", msg) }
    private val afterTaskFailedLog get() = { msg: Any -> log("raisetaskfailedevent", msg) }
    private val afterChasErrorLog get() = { msg: Any -> log("updatetaskerrcode", msg) }
    private val setTargetPathLog get() = { msg: Any -> log("setTargetPath", msg) }
    private val toLockPassingPointsLog get() = { msg: Any -> log("toLockPassingPoints", msg) }
    private val gotoNearPointLog get() = { msg: Any -> log("gotoNearPoint", msg) }
    private val saveTaskLog get() = { msg: Any -> log("toSaveOperationLog", msg) }
    private val afterLoopStartLog get() = { msg: Any -> log("tryChasRotate", msg) }
    private val tryRotateNowLog get() = { msg: Any -> log("tryRotateNow", msg) }

    private @Volatile var prioritylevel: Int = 0
    private lateinit var oldPlanResueCounter: AtomicInteger
    private lateinit var logDisabledPathCounter: AtomicInteger
    private lateinit var planLogs: SizeLimitedQueue<PlanningLog>

    private fun moveTo(
        obstacleevent: BeforeCollectingObstaclesEvent,
        disabledPathSet: Set<Long>,
        pos: PointModel,
        scene: SceneModel,
        state: RobotState,
        goal: PointModel,
        prlevel: Int,
        level: GoalLevel
    ) {
        setTargetPointLog("obstacles=" + obstacleevent.obstacles.map {"a=${it.agent} c='${it.cause}'"})
        setTargetPointLog("disabledRotates=" + obstacleevent.disabledrotates)
        // Only disabled paths that touch a rotate point, the goal or the current position are
        // logged, to keep the line short. Unknown path ids are dropped.
        setTargetPointLog("disabledPathSet=" + disabledPathSet.mapNotNull { scene.pathof(it) }
            .filter { !(!it.src.rotateFlag && !it.dst.rotateFlag && it.src.pointId != goal.pointId && it.dst.pointId != goal.pointId
                    && it.src.pointId != pos.pointId && it.dst.pointId != pos.pointId) }
            .map { "${it.src.pointId}>${it.dst.pointId}" })

        var plan: MovingPlan? = null
        var planresult: AStarResult? = null
        if (obstacleevent.goalblocking) {
            // ▲ 当目标点被障碍堵住时, 不要调用路径插件
            setTargetPointLog("plan?=false, goal blocking")
        } else {
            // The previous plan is cut down to the part starting at the current position. If the
            // position is not on that plan, the result is empty and a fresh search runs.
            plan = plannedpathlist.dropWhile { it.src.pointId != pos.pointId }.run {
                if (this.isNotEmpty() && this.last().dst.pointId == goal.pointId) {
                    val log = planLogs.tail()
                    // Reuse needs all of these: the latest planning log is for the same goal and
                    // has not expired, and the obstacle event still allows the remaining paths
                    // given the disabled set. Otherwise the plan is computed again.
                    if (log != null && log.goalId == goal.pointId && !log.expired()
                        && obstacleevent.allow(this@SmartAgv2403, this, disabledPathSet)
                    ) {
                        //重用之前的规划结果
                        setTargetPath(pos, goal, PathListModel(this))
                        setTargetPointLog("return using original plan, remain=${this.map{it.src.pointId}}")
                        return
                    }
                }
                //2. 计算优化路径
                oldPlanResueCounter.set(0)
                val refer_result: AStarResult

                val is_yanshou = Helpers.nanos()
                setTargetPointLog("astar pos=$pos goal=$goal")
                refer_result = RealSTAstarV3.astar(
                    robotId.toInt(), info, scene.spacemanager(), pos, state.chasOrientation, goal,
                    HeuristicsTableService.of(scene, goal),
                    emptyList(),
                    obstacleevent.obstacles,
                    disabledPathSet,
                    obstacleevent.disabledrotates,
                    obstacleevent.disabledpoints, RobotHelper.getWeightMapByFriendsPosition(robotId, scene, 5.0)
                )
                // Elapsed nanoseconds become milliseconds with 3 decimals. For example, 2,500,000
                // ns is logged as 2.500.
                val cost_ms = DoubleExtension.format((Helpers.nanos() - is_yanshou).toDouble() / 1000000, 3)

                setTargetPointLog("plan?=${refer_result.plan != null} push=${refer_result.pushnodes} pop=${refer_result.popnodes} goal=$goal"
                    + " visited=${refer_result.visitedpoints.size} cost=$cost_ms")
                // Only a successful search is recorded. The next call can then reuse this plan for
                // the same goal while that log entry has not expired.
                if (refer_result.plan != null) {
                    planLogs.push(
                        PlanningLog(goal.pointId)
                    )
                }
                planresult = refer_result
                refer_result.plan
            }
        }
        if (plan == null) {
            setTargetPointLog("WARNING none path from $pos to $goal, level=$level")
            setEmptyPath(goal)
            //尝试第二目标点功能
            if (level == GoalLevel.Default) {
                for (rule in Rule22OptionalGoal.cachedlist.bysceneid(scene.info.sceneId)) {
                    // Rules whose goal does not match, or whose backup coordinates have no scene
                    // point, are skipped. Only the first usable rule is tried, because the
                    // recursive call returns right after it.
                    val bakgoal = rule.isGoalMatches(goal.x, goal.y) ?: continue
                    val bakpoint = scene.pointOf(bakgoal.bakx, bakgoal.baky) ?: continue
                    //TODO 也需要将第二目标点的路径加入 rule22targetpath中
                    setTargetPointLog(rule.ruleinfo?.rulename + " " + rule.name + " second-goal=" + bakpoint)
                    // The blocking flag belongs to the original goal. It is cleared so the backup
                    // goal is actually planned instead of being skipped by the blocking branch.
                    if (obstacleevent.goalblocking) {
                        obstacleevent.goalblocking = false
                    }
                    // The recursion runs at SecondGoal level, so this backup loop cannot run again
                    // for the backup point. That keeps the recursion depth bounded here.
                    moveTo(obstacleevent, disabledPathSet, pos, scene, state, bakpoint, bakgoal.priority, GoalLevel.SecondGoal)
                    return
                }
            }
            when (level) {
                GoalLevel.Default, GoalLevel.SecondGoal, GoalLevel.WaitingZone -> {
                    val event = BeforePlanningFailedEvent(this, goal, obstacleevent, planresult, goallevel = level)
                    EventBusService.raise(event)
                    // The priority is set after raising, so listeners cannot change it. A redirect
                    // always carries the current task's priority.
                    event.optionalpriority = currenttask().priority
                    if (event.optionalgoal != null) {
                        // A listener may redirect to another goal and level. This branch has no
                        // depth limit, so it ends only when the listeners stop supplying a goal.
                        moveTo(obstacleevent, disabledPathSet, pos, scene, state, event.optionalgoal!!, event.optionalpriority, event.goallevel)
                        return
                    }
                }
                else -> {}
            }
            run {
                val event = AfterPlanningFailedEvent(this, goal, obstacleevent, planresult)
                setTargetPointLog("WARNING planning failed, goal=$goal level=$level")
                // Throttling: the full disabled set is logged on roughly one failure in 300, since
                // it can be large. The counter is reset after each dump.
                if (logDisabledPathCounter.decrementAndGet() <= 0) {
                    logDisabledPathCounter.set(300)
                    setTargetPointLog("WARNING disabledPathSet=$disabledPathSet")
                }
                EventBusService.raise(event)
                return
            }
        } else {
            //规划到优化路径, 执行滤波的结果
            val pointlist = plan.nodelist.map { it.loc }
            //goal point occur twice, we must to skip this situation
            val zippedpl = mutableListOf<PointModel>()
            for (p in pointlist) {
                // Identity comparison, not equality: only the same point object twice in a row is
                // dropped, so a plan whose last node repeats the goal yields a single goal entry.
                // Non-adjacent revisits of a point are kept.
                if (p !== zippedpl.lastOrNull()) {
                    zippedpl.add(p)
                }
            }
            // The priority is stored before the success events are raised, so listeners already
            // see it, even if a listener later cancels.
            prioritylevel = prlevel
            // Zero-length paths (src equals dst, such as in-place rotations) are removed, and
            // paths repeated by key are kept once.
            val pathlist = plan.nodelist.last().srcpathlist.filter { it.src.pointId != it.dst.pointId }.distinctBy { it.key }
            setTargetPointLog("astar=${zippedpl.filter { it.pointId == pos.pointId || it.rotateFlag || it.checkpointFlag }
                .map { it.pointId }.take(10)}...")
            val event = BeforePlanningSuccessEvent(this, pos, goal, pathlist, obstacleevent, planresult)
            EventBusService.raise(event)
            // A cancelled success still clears the target path toward the goal, rather than
            // leaving an older path active.
            if (event.cancelled) {
                setEmptyPath(goal)
                setTargetPointLog("planning done but cancelled")
                return
            }
            val event2 = AfterPlanningSuccessEvent(this, pos, goal, pathlist, obstacleevent, planresult)
            EventBusService.raise(event2)
            //TODO 应该是rcs取消后, 再raise事件
            if (plannedpathlist.isNotEmpty())
                // This is raised only when an earlier path exists, so a first plan does not
                // announce a replan.
                EventBusService.raise(BeforeRcsMovePathReplannedEvent(this))
            setTargetPath(pos, goal, PathListModel(pathlist))
            return
        }
    }
}
