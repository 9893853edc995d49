/*
 * Implements the var-dec action. It evaluates the name and optional tag parameters with PARAMS and
 * CONFIG exposed to the scripts, then asks VariableService to decrement the named variable for the
 * robot's current task. A blank name or a failed decrement emits a throttled warning, keyed per
 * failure kind, and stops. Only a successful decrement with a non-blank tag records a
 * PipelineActionLog.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamShape
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.model.PipelineActionLog
import com.galsatec.agvserver.server.pipeline.service.VariableService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 动作码：var-dec。
 */
object VarDecAction : IAction {

    private const val CODE_NAME: String = "name"
    private const val CODE_TAG: String = "tag"

    private fun log(robotId: Long, method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)

    override fun name(): String {
        return "变量-1"
    }

    override fun code(): String {
        return "var-dec"
    }

    override fun parameters(): List<ParamSpec> {
        return listOf(
            ParamSpec(CODE_NAME, "变量名"),
            ParamSpec(CODE_TAG, "成功后的前序动作标记", false, setOf(ParamShape.VALUE, ParamShape.SCRIPT))
        )
    }

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        // PARAMS and CONFIG are rebuilt on every call and handed to each parameter script.
        val extraVars: Map<String, Any> = mapOf(
            "PARAMS" to Common.getTemplateParams(robot),
            "CONFIG" to Common.getConfigView(robot),
        )
        val name: String = (evalParam(robot, parameters, CODE_NAME, extraVars) as? String).takeUnless { it.isNullOrBlank() } ?: run {
            Common.warnThrottled(robot.robotId, "var-dec-name", "WARNING return blank param name taskid=${robot.taskid()}")
            return
        }
        val tag: String? = evalParam(robot, parameters, CODE_TAG, extraVars) as? String
        // A null result from dec counts as failure, so no tag is recorded and no success log is
        // written.
        val value: Number = VariableService.dec(robot.robotId, robot.taskid(), name) ?: run {
            Common.warnThrottled(robot.robotId, "var-dec-failed", "WARNING dec failed name=$name taskid=${robot.taskid()}")
            return
        }
        if (!tag.isNullOrBlank()) {
            // prevAction keeps the code of the previously recorded action, chaining the log; with
            // no earlier entry it is null.
            Common.setLastAction(robot, PipelineActionLog(action = code(), prevAction = Common.getLastAction(robot)?.action, taskId = robot.taskid(), tag = tag))
        }
        log(robot.robotId, "execute", "dec name=$name value=$value tag=$tag")
    }

    /**
     * Takes the first parameter with the given code, so later duplicates are ignored; a missing
     * parameter yields null rather than an error.
     */
    private fun evalParam(robot: SmartAgv2403, parameters: List<ParamModel>, code: String, extraVars: Map<String, Any>): Any? {
        return parameters.firstOrNull { it.code == code }?.let { ParamScriptEvaluator.evalField(robot, it, extraVars) }
    }
}
