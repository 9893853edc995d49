/*
 * Hooks the rule107 check onto the event bus once and, for each BeforeFilteringTaskList2Event,
 * drops the bills that any rule for the robot's scene denies.
 */
package com.galsatec.agvserver.server.staticrules.rule107

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList2Event
import java.util.concurrent.atomic.AtomicBoolean

object Rule107DenyOutboundWhenFriendNotFullService : Runnable {
    private val runflag = AtomicBoolean(false)

    override fun run() {
        // Only the first run registers the hook, so the handler is never installed twice.
        if (!runflag.compareAndSet(false, true)) return
        toHookEvents()
    }

    fun toHookEvents() {

        //在过滤运单之前
        EventBusService.hook(BeforeFilteringTaskList2Event::class) {
            this.onBeforeFilteringTaskList2(it)
        }

    }

    fun onBeforeFilteringTaskList2(e: BeforeFilteringTaskList2Event) {
        val robot = e.robot

        val rules = Rule107DenyOutboundWhenFriendNotFull.cachelist.bysceneid(robot.info.sceneId)
        if (rules.isEmpty()) return
        rules.forEach { rule->
            var bl= e.billlist
            e.billlist = bl.filter {
                // Each rule sees the list the previous rule left, and gets that whole list for its
                // box count.
                !rule.shouldDenyOutbound(robot,bl,it)
            }

        }
    }
}
