/*
 * Narrows a robot's candidate task list to a single task, on a hook on
 * BeforeFilteringTaskList2Event that run installs once. Each Rule52PrioritizedTakingOrder for the
 * robot's scene is tried in cached order, and only rules whose position matches the robot's
 * position count. A rule first picks the first task whose bizflag it matches; failing that, if it
 * orders by distance, it picks the task with the smallest guessed distance from the robot's point.
 * The chosen task is written to selectedbill and billlist and logged. When no rule picks a task,
 * the list stays as given and only a slow run is logged.
 */
package com.galsatec.agvserver.server.staticrules.rule52

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList2Event
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.SceneHelper
import com.galsatec.agvserver.server.staticrules.rules.Rule52PrioritizedTakingOrder
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.listOf
import kotlin.math.roundToInt

object Rule52PrioritizedTakingOrderHelper:Runnable {
    private fun info(robotid: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(
            InfluxTable.robot,
            robotid,
            this.javaClass.simpleName,
            method,
            msg
        )
    }

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    private val runflag = AtomicBoolean(false)
    override fun run() {
        // compareAndSet lets only the first call register the hook, so repeated run calls cannot
        // attach applyRule52 twice.
        if (!runflag.compareAndSet(false, true)) {
            //不能多次执行同一个规则
            return
        }
        EventBusService.hook(BeforeFilteringTaskList2Event::class, ::applyRule52)
    }


    fun applyRule52(e: BeforeFilteringTaskList2Event) {
        // An earlier handler already chose a task, and this rule must not override it.
        if (e.selected()) return
        val t = Helpers.now()
        val robot = e.robot
        // Without a known position no rule can match, so the task list is left untouched.
        val pos = robot.pos() ?: return
        val billlist = e.billlist
        for (r in Rule52PrioritizedTakingOrder.cachedlist.bysceneid(robot.info.sceneId)) {
            if (!r.isPositionMatches(pos.x, pos.y)) continue
            // An empty bizlist skips flag matching, and a flag search that finds nothing falls
            // through to the distance check of the same rule.
            if (r.bizlist.isNotEmpty()) {
                //检测业务流程标识是否匹配
                val ret = e.billlist.firstOrNull { r.isBizflagMatches(it.bizflag) }
                if (ret != null) {
                    //有匹配
                    applyRule52Selected(e, t, r, ret)
                    return
                }
            }
            if (r.byDistance) {
                //按距离
                val scene = robot.scenemodel()
                // The rule is skipped only when no task has a positive destination location; once
                // one does, every task is measured.
                if (!billlist.any { it.dstlocid > 0 }) continue
                // The distance uses the robot's current point and its chassis angle rounded to an
                // int; with distances 12 and 5 the second task is chosen, and on a tie minByOrNull
                // keeps the earlier task.
                val ret = billlist.minByOrNull {
                    SceneHelper.guessDistance(
                        scene,
                        pos.pointId,
                        it.dstlocid,
                        robot.chasangle().roundToInt()
                    )
                }
                if (ret != null) {
                    //有匹配
                    e.selectedbill = ret
                    e.billlist = listOf(ret)
                    applyRule52Selected(e, t, r, ret)
                    return
                }
            }
        }
        e.billlist = billlist
        val cost = Helpers.now() - t
        // Only runs costing 100 or more in Helpers.now units are logged, so normal calls leave no
        // log entry.
        if (cost >= 100) {
            applyRule52Log(e, "WARNING cost=" + cost)
        }
    }

    private fun applyRule52Log(e: BeforeFilteringTaskList2Event, msg: Any) {
        info(e.robot.robotId,"applyRule52",msg)
    }

    /**
     * Setting both selectedbill and a one-element billlist leaves later filtering only the chosen
     * task; the log records task id, rule name, its bizlist and elapsed cost.
     */
    private fun applyRule52Selected(
        e: BeforeFilteringTaskList2Event,
        t: Long,
        r: Rule52PrioritizedTakingOrder,
        ret: TaskInfo
    ) {
        e.selectedbill = ret
        e.billlist = listOf(ret)
        applyRule52Log(e, "selected taskid=${ret.taskId} ${r.name}${r.bizlist} cost=" + Helpers.cost(t))
    }


}
