/*
 * Handles recovery after a power-loss reboot that interrupted a task. Only the first call to run
 * raises the "afterRun" event; the enabled check raises "afterEnabled" only when RCSEnv enables
 * this class's simple name. Two handlers are registered on the event bus. One marks take and put
 * receipts as succeeded for boxes whose status already shows them taken or put. The other cancels
 * the aborting of bills being processed while the service is enabled.
 */
package com.galsatec.agvserver.server.autorecover

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeSelectTargetWhenTaskBoundEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.taskinfo.BeforeAbortProcessingBillsEvent
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 任务异常中断的断电重启
 */
object RecoverAfterRebootService : Runnable {
    /**
     * Starts false, and run flips it once.
     */
    private val runflag = AtomicBoolean(false)

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.root, 0L, javaClass.simpleName, method, msg)
    }

    override fun run() {
        // compareAndSet lets only one caller switch false to true, even under concurrent calls, so
        // later calls return without raising anything.
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    fun afterRunThen_100_toCheckEnabled() {
        val isEnabled = enabled()
        logAfterRunToCheckEnabled("enabled=$isEnabled")
        // When disabled, nothing further is raised.
        if (isEnabled) raise("afterEnabled")
    }

    /**
     * The lookup key is the class's simple name, "RecoverAfterRebootService".
     */
    fun enabled() = RCSEnv.enabled(javaClass.simpleName)

    fun afterEnabledThen_100_toHookEvents() {
        EventBusService.hook(IOSwapBeforeSelectTargetWhenTaskBoundEvent::class, this::onBeforeSelectTarget)
        EventBusService.hook(BeforeAbortProcessingBillsEvent::class, this::onBeforeAbortProcessingBills)
    }

    /**
     * 已取/已放的箱子，按成功补充对应的控制回执
     */
    fun onBeforeSelectTarget(e: IOSwapBeforeSelectTargetWhenTaskBoundEvent) {
        // The control logs and the box list both come from the robot carried by the event.
        val clogs = IOSwapOrderExecutor.getControlLogs(e.robot)
        val boxes = IOSwapOrderExecutor.getBoxList(e.robot)
        for (box in boxes) {
            val boxStatusFlag = box.statusflag
            if (boxStatusFlag == IOBoxStatus.taken.code) {
                clogs.succeed(AgvActionFlag.TakeBox, box.boxid())
            } else if (boxStatusFlag == IOBoxStatus.putted.code) {
                // A put box must already have been taken, so it gets both receipts, while a taken
                // box gets only TakeBox; boxes with any other status are left alone.
                clogs.succeed(AgvActionFlag.TakeBox, box.boxid())
                clogs.succeed(AgvActionFlag.PutBox, box.boxid())
            }
        }
    }

    /**
     * 启用时阻止中断处理中的订单
     */
    fun onBeforeAbortProcessingBills(e: BeforeAbortProcessingBillsEvent) {
        // enabled() is checked again on each event, and the flag is only ever set to true here,
        // never cleared.
        if (enabled()) e.cancelled = true
    }

    private fun logAfterRunToCheckEnabled(msg: Any?) {
        log("toCheckEnabled", msg)
    }
}
