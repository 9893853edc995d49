/*
 * Hooks once into the before-filtering event and removes from a robot's candidate bill list any
 * bill that a busy friend robot could take instead by merging it into its own outbound work,
 * following the scene's rule41 rules. run registers the hook. applyRule41 gathers the robot's
 * friends and the scene's rules, then filters the bills. isBetterFriend decides for one rule,
 * friend and bill whether the friend should get the bill. Slow passes are logged as warnings.
 */
package com.galsatec.agvserver.server.staticrules.rule41

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList2Event
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule41LDOutboundMerge
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper

import java.util.concurrent.atomic.AtomicBoolean

object Rule41OutboundBillsMergeHelper: Runnable {
    /**
     * Makes sure the event hook is registered at most once, even if run is called repeatedly or
     * from several threads.
     */
    private val runflag = AtomicBoolean(false)
    private fun info(robotid: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)
    }
    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)

    override fun run() {
        // Only the first caller to flip the flag from false to true goes on to register the hook.
        if (!runflag.compareAndSet(false, true)) return
        EventBusService.hook(BeforeFilteringTaskList2Event::class) {
            applyRule41(it)
        }
    }

    fun applyRule41(e: BeforeFilteringTaskList2Event) {
        // An event that has already made its selection is left untouched.
        if (e.selected()) return
        val since = Helpers.now()
        val robot = e.robot
        val fl = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)
        var filteredlist = e.billlist
        // Rule items from every entry for the robot's scene are flattened into one list; with no
        // rules, the bill list passes through unchanged.
        val rules = Rule41LDOutboundMerge.cachedlist.bysceneid(robot.info.sceneId).flatMap { it.rulelist }
        for (rule in rules) {
            // Each rule narrows the list further, so a bill dropped by an earlier rule stays
            // dropped; a bill survives only if no friend matches it under this rule.
            filteredlist = filteredlist.filter { bill ->
                fl.none { friend ->
                    isBetterFriend(e, rule, friend, bill)
                }
            }
        }
        e.billlist = filteredlist
        val cost = Helpers.now() - since
        // For example, a pass taking 120 logs a warning and one taking 99 logs nothing.
        if (cost >= 100) applyRule41Log(e, "WARNING cost=$cost")
    }
    private fun applyRule41Log(e: BeforeFilteringTaskList2Event, msg: Any?) {
        info(e.robot.robotId, "rule41", msg)
    }

    private fun isBetterFriend(e: BeforeFilteringTaskList2Event, rule: Rule41LDOutboundMerge.RuleItem, friend: SmartAgv2403, bill: TaskInfo): Boolean {
        // An empty optbizlist accepts a bill of any bizflag.
        if (rule.optbizlist.isNotEmpty() && !rule.optbizlist.contains(bill.bizflag)) return false
        if (friend.dutyflag != RobotDutyFlag.UTILIZED) return false
        if (!rule.area.covers(friend.posx(), friend.posy())) return false
        // Only ioswap bills can go to a friend; every other model code ends in false.
        if (bill.modelCode == TaskModelCode.ioswap.code) {
            if (rule.curbizlist.isNotEmpty()) {
                // The friend's current task must carry one of the listed bizflags, and none of its
                // boxes may already carry one.
                if (!rule.curbizlist.contains(friend.task().bizflag)) return false
                val bl = IOSwapOrderExecutor.getBoxList(friend)
                if (bl.any { rule.curbizlist.contains(it.bizflag) }) return false
            }
            // The final fit check is delegated to the executor, and only a match is logged.
            if (IOSwapOrderExecutor.isOutboundMergable(friend, rule, bill)) {
                applyRule41Log(e, "friend ${friend.robotId} fits ${bill.taskId}")
                return true
            }
        }
        return false
    }
}
