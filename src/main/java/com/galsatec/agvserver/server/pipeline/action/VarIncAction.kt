/*
 * Increments one task-scoped variable each time the pipeline action runs. The variable name and an
 * optional tag are evaluated from the action's parameters, with the template params and the config
 * view available to them. The increment goes through VariableService, keyed by robot id and
 * current task id, and a non-blank tag records this action as the robot's last action. Every
 * failure posts a throttled per-robot warning and ends the action without throwing.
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
 * 业务 Action：把一个任务级变量自增 1。只能操作本任务内的变量。
 */
object VarIncAction : IAction {

    override fun name() = "变量+1"

    override fun code() = "var-inc"

    /**
     * Codes looked up against ParamModel.code in evalParam. They must stay equal to the codes
     * declared in parameters(), or the lookup finds nothing and yields null.
     */
    private const val CODE_NAME = "name"
    private const val CODE_TAG  = "tag"

    private fun log(robotId: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    /**
     * The name parameter uses the ParamSpec defaults. The tag parameter is declared with false as
     * its third argument and accepts either a plain value or a script.
     */
    override fun parameters() = listOf(
        ParamSpec(CODE_NAME, "变量名"),
        ParamSpec(
            CODE_TAG, "成功后的前序动作标记", false,
            setOf(ParamShape.VALUE, ParamShape.SCRIPT),
        ),
    )

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        // Variables exposed to parameter scripts under the keys PARAMS and CONFIG. The map is
        // built once and shared by both evaluations below.
        val extraVars = mapOf<String, Any?>(
            "PARAMS" to Common.getTemplateParams(robot),
            "CONFIG" to Common.getConfigView(robot),
        )
        // as? String turns a missing parameter, a null result or a non-string result into null, so
        // all of them take the blank-name branch.
        val name  = evalParam(robot, parameters, CODE_NAME, extraVars) as? String
        if (name.isNullOrBlank()) {
            Common.warnThrottled(robot.robotId, "var-inc-name",
                "WARNING return blank param name taskid=${robot.taskid()}")
            return
        }
        val tag  = evalParam(robot, parameters, CODE_TAG,  extraVars) as? String
        // A null result means the increment failed. In that case nothing is logged to Influx and
        // the tag is not applied.
        val newValue = VariableService.inc(robot.robotId, robot.taskid(), name)
        if (newValue == null) {
            Common.warnThrottled(robot.robotId, "var-inc-failed",
                "WARNING inc failed name=$name taskid=${robot.taskid()}")
            return
        }
        // 有 tag 时把本动作记为最后动作，并带上 tag 标记
        if (!tag.isNullOrBlank()) Common.setLastAction(robot, PipelineActionLog(code(), Common.getLastAction(robot)?.action, robot.taskid(), tag = tag))
        // Reached only after a successful increment. The tag may be null here and is logged as
        // "null".
        log(robot.robotId, "execute", "inc name=$name value=$newValue tag=$tag")
    }

    /** 按 code 取一个参数并求值；找不到该 code 返回 null。 */
    private fun evalParam(robot: SmartAgv2403, parameters: List<ParamModel>, code: String, extraVars: Map<String, Any?>): Any? =
        parameters.firstOrNull { it.code == code }?.let { ParamScriptEvaluator.evalField(robot, it, extraVars) }
}
