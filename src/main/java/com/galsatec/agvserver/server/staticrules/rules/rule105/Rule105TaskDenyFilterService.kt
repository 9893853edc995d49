/*
 * Hooks two dispatch events so that the rule105 items for a robot's scene can remove or block
 * tasks. Both handlers fetch the scene's configs from Rule105TaskDenyFilter.cachedlist, flatten
 * their items and call RuleItem.deny. The list handler drops denied tasks, while the assignability
 * handler marks the single task as not assignable.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule105

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.event.BeforeCheckingAssignableEvent
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList1Event
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * rule105：事件服务
 *
 * 功能：根据场景配置过滤不可执行的任务
 * - 在BeforeFilteringTaskList1Event事件中移除被禁止的任务
 * - 在BeforeCheckingAssignableEvent事件中将被禁止的任务标记为不可分配
 */
object Rule105TaskDenyFilterService : Runnable {
    /**
     * Makes sure afterRun is raised at most once, even when run is called concurrently.
     */
    private val runflag = AtomicBoolean(false)
    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)
    /**
     * Writes to the robot table under the robot id, tagged with this object's simple class name
     * and the given method name.
     */
    fun log(robotId: Long, method: String, msg: Any?) =
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)

    /**
     * Same as the overload above, but writes to the root table with robot id 0.
     */
    fun log(method: String, msg: Any?) =
        InfluxLogger.log(InfluxTable.root, 0L, this::class.java.simpleName, method, msg)

    override fun run() {
        // Only the first caller switches the flag from false to true; every later call returns
        // without raising anything.
        if (!runflag.compareAndSet(false, true))
            return

        raise("afterRun")
    }

    /**
     * Registers the two handlers on EventBusService; until this runs, neither handler sees any
     * event.
     */
    fun afterRunThen_100_toHookEvents() {
        //hook BeforeFilteringTaskList1Event 派单前, 移除不可派单的任务
        EventBusService.hook(BeforeFilteringTaskList1Event::class, this::onTaskList1Event)

        //hook BeforeCheckingAssignableEvent 检查任务是否可分配
        EventBusService.hook(BeforeCheckingAssignableEvent::class, this::onCheckingAssignableEvent)
    }

    /**
     * 检查可分配时：命中任一过滤项即将任务标记为不可分配
     */
    private fun onCheckingAssignableEvent(e: BeforeCheckingAssignableEvent) {
        // The scene is taken from the robot, so the task is judged by the rules of the robot's own
        // scene.
        val robot = e.robot
        val sceneid = robot.info.sceneId
        val flist = Rule105TaskDenyFilter.cachedlist.bysceneid(sceneid)
        if (flist.isEmpty()) {
            logCheckingAssignable(e, "SKIP: no rule105 config for scene=$sceneid")
            return
        }

        // Items from all configs are checked in order, and the first one that denies decides;
        // later items are skipped. If no item denies, assignable and cause keep their incoming
        // values rather than being set to true.
        val denyitems = flist.flatMap { it.items }
        denyitems.forEach { fitem ->
            if (fitem.deny(robot, e.task)) {
                logCheckingAssignable(
                    e, "FILTER: task=${e.task.taskId} bizflag=${e.task.bizflag} " +
                            "denied by rule105"
                )
                e.assignable = false
                e.cause = "rule105"
                return
            }
        }
    }

    /**
     * 派单前：依次用各过滤项评估任务列表，剔除被禁止的任务
     */
    private fun onTaskList1Event(e: BeforeFilteringTaskList1Event) {
        val robot = e.robot
        val sceneid = robot.info.sceneId
        val flist = Rule105TaskDenyFilter.cachedlist.bysceneid(sceneid)
        if (flist.isEmpty()) {
            logTaskList1(e, "SKIP: no rule105 config for scene=$sceneid")
            return
        }

        // Each item filters the list left by the previous item, so each logged count covers only
        // that item. For example, with 5 tasks, item one denies 2, leaves 3 and logs "2 filtered";
        // item two then sees only those 3.
        val denyitems = flist.flatMap { it.items }
        denyitems.forEach { fitem ->
            val taskCnt = e.billlist.size
            val allows = mutableListOf<TaskInfo>()
            for (task in e.billlist) {
                val deny = fitem.deny(robot, task)
                if (deny) {
                    logTaskList1(
                        e,
                        "FILTER: task=${task.taskId} bizflag=${task.bizflag} " +
                                "denied by rule105, vehicle=${robot.robotId}"
                    )
                }
                if (!deny) allows += task
            }

            // billlist is replaced with a new list rather than edited in place; an empty list
            // stays empty and logs nothing.
            e.billlist = allows

            if (e.billlist.size != taskCnt) {
                logTaskList1(e, "FILTERED: ${taskCnt - e.billlist.size} tasks filtered by rule105")
            }
        }
    }

    /**
     * Both helpers log to the robot's own table under a fixed method tag.
     */
    private fun logCheckingAssignable(e: BeforeCheckingAssignableEvent, msg: Any) =
        log(e.robot.robotId, "onCheckingAssignableEvent", msg)

    private fun logTaskList1(e: BeforeFilteringTaskList1Event, msg: Any) =
        log(e.robot.robotId, "onTaskList1", msg)
}
