/*
 * Hooks a handler, once, onto before-checking-stacks events. The handler sets the event's allowed
 * flag when any rule78 rule for the robot's scene allows the task with its stack codes. The
 * compare-and-set in run means repeated runs register only one hook. For ioswap and batchpicking
 * tasks, a stack code missing from the task remark ends the handler before any rule is consulted.
 */
package com.galsatec.agvserver.server.staticrules.rule78

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeCheckingStacksEvent
import com.galsatec.agvserver.server.staticrules.rules.Rule78AllowBindingBillsWhenStackNotEmpty
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 在检查库位码之前，判断此车是否能跟这个订单绑定
 */
object Rule78BeforeCheckingStackService : Runnable {

    private val runflag: AtomicBoolean = AtomicBoolean(false)

    override fun run() {
        if (!runflag.compareAndSet(false, true)) return

        toHookEvents()
    }

    /**
     * 监听事件
     */
    fun toHookEvents() {
        EventBusService.hook(BeforeCheckingStacksEvent::class, this::onBeforeCheckingStacks)
    }

    /**
     * @param e 检查库位码之前的事件，有规则允许时置allowed为true
     */
    fun onBeforeCheckingStacks(e: BeforeCheckingStacksEvent) {

        // The flag is only ever raised here, never cleared, so an event already allowed elsewhere
        // is kept as it is.
        if (e.allowed) return //已经给了true的，就不再检查这个规则了

        //--- ioswap等，库箱搬运任务 单独验证
        val task = e.task
        val mcode = task.modelCode
        if (mcode == TaskModelCode.ioswap.code || mcode == TaskModelCode.batchpicking.code) {
            // A null remark counts as containing nothing, so every non-blank code then blocks;
            // blank codes never block.
            val hasoutstock = e.stacks.any { stk ->
                stk.isNotBlank() && !(task.remark?.contains(stk) ?: false)
            }
            //有不在任务备注里的库位码，就不按这条规则放行
            if (hasoutstock) {
                return
            }
        }

        val rules = Rule78AllowBindingBillsWhenStackNotEmpty.cachedlist.bysceneid(e.robot.info.sceneId)

        //任一规则允许即放行
        rules.any { rule -> rule.allow(e.task, e.stacks) }.let { allow ->
            if (allow) {
                e.allowed = allow
            }
        }
    }
}
