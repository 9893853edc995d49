/*
 * Runs a fixed list of planning helpers one after another, at most once per process. The registry
 * is itself a Runnable. The first call to run flips runflag from false to true, then passes each
 * helper's run to Helpers.runAndCatch in list order. Every later call returns at once, because
 * nothing here sets the flag back to false.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.agvserver.server.autocharging.AutoChargingExecutor
import com.galsatec.agvserver.server.autoparking.AutoParkingHelper
import com.galsatec.agvserver.server.batchpicking.BatchPickingHelper
import com.galsatec.agvserver.server.cellcounting.CellCountingExecutor
import com.galsatec.agvserver.server.dutystate.DutyStateHelper
import com.galsatec.agvserver.server.goaround.GoAroundPlanner
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.pipeline.PipelinePlanner
import com.galsatec.agvserver.server.rcs.service.batteryreplacing.BatteryReplacingExecutor
import com.galsatec.agvserver.server.rcs.service.idleagents.IdleAgentHelper
import com.galsatec.agvserver.server.rcs.service.maintainer.OplogMaintainer
import com.galsatec.agvserver.server.rcs.service.manualnavigate.ManualNavigateHelper
import com.galsatec.agvserver.server.rcs.service.taskbinding.TaskBindingHelper
import com.galsatec.agvserver.server.shelftransfer.ShelfTransferPlanner
import com.galsatec.common.Helpers
import java.util.concurrent.atomic.AtomicBoolean

object BizPlanningHelperRegistry : Runnable {
    val runflag = AtomicBoolean(false)
    /**
     * List order is the order in which the helpers are run, and each helper is used as the
     * instance referenced here rather than built by the registry.
     */
    val helperlist = listOf<Runnable>(
        AutoParkingHelper,
        AutoChargingExecutor,
        BatchPickingHelper,
        BatteryReplacingExecutor,
        CellCountingExecutor,
        DutyStateHelper,
        IdleAgentHelper,
        OplogMaintainer,
        ManualNavigateHelper,
        ShelfTransferPlanner,
        IOSwapOrderExecutor,
        TaskBindingHelper,
        GoAroundPlanner,
        PipelinePlanner,
    )

    override fun run() {
        if (runflag.compareAndSet(false, true).not()) return   // only the first call runs the helpers
        for (helper in helperlist) Helpers.runAndCatch { helper.run() }
    }
}
