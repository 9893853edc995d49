/*
 * Tracks where robots are along their planned paths and how their latest planning attempts went,
 * and uses that to add blocking obstacles during planning. Running the object raises "afterRun"
 * once, and the hook method registers five event handlers once. Movement events split the robot's
 * planned paths into passed and remaining parts, and passed paths are dropped from the
 * path-limitation context. Planning-failed and planning-success events fill and clear a small
 * per-robot queue of results in the shared robotmap. Before obstacles are collected, friends whose
 * last logged result for their current task is a failure are added to the event's obstacles as
 * their chassis shapes.
 */
package com.galsatec.agvserver.server.staticrules.rule38

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterPlanningFailedEvent
import com.galsatec.agvserver.server.event.AfterPlanningPassingPointEvent
import com.galsatec.agvserver.server.event.AfterPlanningSuccessEvent
import com.galsatec.agvserver.server.event.AfterRobotMovedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.realsta.Obstacle
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.StaticRulesPlanningService
import com.galsatec.agvserver.server.staticrules.rules.Rule38PrelockingDirection
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object Rule38PrelockingDirectionHelper : Runnable {
    /**
     * compareAndSet on these flags lets only the first caller through, even under concurrent
     * calls, so run and the event hooking each happen once per process.
     */
    private val runflag = AtomicBoolean(false)
    private val hookflag = AtomicBoolean(false)
    /**
     * Keyed by robot id; reads and lazy creation go through getPlanningLogs, which locks on this
     * map.
     */
    private val robotmap = mutableMapOf<Long, SizeLimitedQueue<PlanningResult>>()

    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    private fun log(robotid: Long, methodtag: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, methodtag, msg)
    }

    override fun run() {
        if (!runflag.compareAndSet(false, true)) {
            return
        }

        raise("afterRun")
    }

    fun afterRunThen_100_hookSystemEvents() {
        if (!hookflag.compareAndSet(false, true)) {
            return
        }
        EventBusService.hook(AfterRobotMovedEvent::class) { handleAfterMoved(it) }
        EventBusService.hook(AfterPlanningPassingPointEvent::class) { handleAfterPlanningPassing(it) }
        EventBusService.hook(AfterPlanningFailedEvent::class) { handleAfterPlanningFailed(it) }
        EventBusService.hook(AfterPlanningSuccessEvent::class) { handleAfterPlanningSuccess(it) }
        EventBusService.hook(BeforeCollectingObstaclesEvent::class) { handleCollectingObstacles(it) }
    }


    fun handleAfterMoved(e: AfterRobotMovedEvent) {

        val robot = e.robot
        //启动了才分析，而且要有当前点坐标
        if (!Rule38PrelockingDirection.enabled(robot.info.sceneId)) {
            return
        }
        val state = robot.robotstate() ?: return
        val plannedpl = e.plannedPathList

        // The first path that covers the position wins, so at a point shared by two consecutive
        // paths the earlier one is chosen.
        val currentpath = plannedpl.find {
            it.covers(state.posX, state.posY)
        }

        // 有当前路径，才能分析，否则无能为力
        if (currentpath == null || currentpath === plannedpl.firstOrNull()) {
            return
        }

        //已经走过（整条）的路径列表
        val pastlist = plannedpl.takeWhile { it !== currentpath }
        //[currentpath,restlist]
        val restpl = plannedpl.dropWhile { it !== currentpath }


        e.restPathList = restpl

        logAfterMoved(e, "plan.rest=${restpl.firstOrNull()?.src?.pointId} + ${restpl.map { it.dst.pointId }}")

        // If the robot has no planning context or path-limitation context, the safe calls skip the
        // removal.
        robot.planningContext?.pathLimitationContext?.removePastPaths(robot.robotId, pastlist)
    }

    fun handleAfterPlanningPassing(e: AfterPlanningPassingPointEvent) {
    }


    private fun logAfterMoved(e: AfterRobotMovedEvent, msg: Any?) {
        log(e.robot.robotId, "handleAfterMoved", msg)
    }

    /**
     * Creates a queue with limit 3 the first time a robot is seen. The lock covers only the lookup
     * and creation, not later use of the queue.
     */
    fun getPlanningLogs(robotid: Long): SizeLimitedQueue<PlanningResult> = synchronized(robotmap) {
        robotmap.getOrPut(robotid) {
            SizeLimitedQueue<PlanningResult>(3)
        }
    }

    /**
     * Each failure is logged under the robot's current task id, which is what isPlanningFailed
     * later matches on.
     */
    fun handleAfterPlanningFailed(e: AfterPlanningFailedEvent) {
        getPlanningLogs(e.robot.robotId).push(
            PlanningResult(
                robotid = e.robot.robotId,
                taskid = e.robot.currenttaskid(),
                goalid = e.goal.pointId,
                success = false,
            )
        )
    }

    fun handleAfterPlanningSuccess(e: AfterPlanningSuccessEvent) {
        // After a success, the queue holds only failures recorded since that success.
        getPlanningLogs(e.robot.robotId).clear()
    }

    fun handleCollectingObstacles(e: BeforeCollectingObstaclesEvent) {
        //如果有friend的规划失败，则添加其为obstacle
        mapPlanningFailedChasAsObstacle(e)
    }

    fun mapPlanningFailedChasAsObstacle(e: BeforeCollectingObstaclesEvent) {

        val robot = e.robot
        //启动了才分析
        if (!Rule38PrelockingDirection.mapNowayCarsAsObstacle(robot.info.sceneId)) {
            return
        }

        //周围有朋友，朋友中有规划失败的
        val friendlist = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)

        // Having no friends means there are no candidates, so the event's obstacles stay
        // unchanged.
        if (friendlist.isEmpty()) {
            return
        }

        val list = friendlist.filter {
            isPlanningFailed(it.robotId, it.currenttaskid())
        }.mapNotNull {
             // A friend whose chassis shape is unavailable is skipped and not added as an
             // obstacle.
             StaticRulesPlanningService.getChasShape(it)?.let { shape ->
                Obstacle(
                    it.robotId.toInt(),
                    0.0,
                    shape,
                    "no-way chas"
                 )
            }
        }


        if (list.isNotEmpty()) {
            e.obstacles.addAll(list)
        }
    }

    /**
     * Only the last entry for the given task counts. For example, with logs [task 5 failed, task 7
     * failed], task 7 gives true and task 9 gives false.
     */
    fun isPlanningFailed(robotid: Long, taskid: Long): Boolean {
        val logs = getPlanningLogs(robotid)
        if (logs.isempty()) {
            return false
        }

        //只要最后一个结果
        val result = logs.filter {
            it.taskid == taskid
        }.lastOrNull()

        return if (result != null) !result.success else false
    }
}
