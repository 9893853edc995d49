/*
 * Starts the pipeline runtime once and drives PipelineEngine from the robot event loop. run does a
 * self-check of the variable, condition and action registries, then hooks onDefaultEventLoop. That
 * handler ticks the engine for robots on pipeline tasks, between beforeEventLoop and
 * afterEventLoop events.
 */
package com.galsatec.agvserver.server.pipeline

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.action.ActionRegistry
import com.galsatec.agvserver.server.pipeline.condition.ConditionRegistry
import com.galsatec.agvserver.server.pipeline.variable.VariableRegistry
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.shelftransfer.BeforeDispatchEvent
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 流水线引擎 规划端 托管事件循环
 * 启动时进行自检步骤 类似onStartup
 * 监听DefaultEventLoop事件 并在前后发出beforeEventLoop/afterEventLoop
 */
object PipelinePlanner : Runnable {

    /**
     * compareAndSet lets only the first run call proceed, so the self-check and the hook happen
     * once.
     */
    private val runflag = AtomicBoolean(false)

    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
    }

    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        if (!runflag.compareAndSet(false, true)) return

        selfCheck()
        EventBusService.hook(DefaultEventLoop::class, ::onDefaultEventLoop)
    }

    /**
     * 服务启动期自检:变量注册表重复或无效 只记录不阻断启动
     */
    private fun selfCheck() {
        val dupVariables = VariableRegistry.duplicatedCodes()
        val invalidVariables = VariableRegistry.invalidCodes()
        if (dupVariables.isNotEmpty() || invalidVariables.isNotEmpty()) {
            // Uses robot id -1 because the check belongs to no robot; startup continues either
            // way.
            log(-1, "selfCheck", "ERROR variable registry duplicated=${dupVariables} invalid=${invalidVariables}")
        }
        ConditionRegistry.selfCheck()
        ActionRegistry.selfCheck()
    }

    fun onDefaultEventLoop(e: DefaultEventLoop) {
        val robot = e.robot
        if (robot.task().modelCode != TaskModelCode.pipeline.code) return

        val beforeDispatchEvent = BeforeDispatchEvent(robot)
        raise("beforeEventLoop", beforeDispatchEvent)
        // A beforeEventLoop listener can set handled to take over the tick; then the engine is not
        // ticked and afterEventLoop is not raised.
        if (beforeDispatchEvent.handled) return

        Helpers.runAndCatch {
            PipelineEngine.onTick(robot)
        }
        // Raised after the tick call so listeners can react to the robot's updated pipeline state.
        raise("afterEventLoop", robot)
    }
}
