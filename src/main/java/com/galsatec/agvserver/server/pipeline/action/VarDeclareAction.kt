/*
 * Implements the var-declare action. It evaluates name, dataType and an optional TTL from
 * parameter scripts with PARAMS and CONFIG available, then asks VariableService to declare the
 * variable for the robot's current task. The name must be a non-blank string and dataType must
 * parse into a VariableDataType; otherwise a throttled warning stops the action before
 * VariableService is called. A missing or unreadable TTL falls back to a default. A false result
 * from declare produces a warning instead of the success log.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.model.VariableDataType
import com.galsatec.agvserver.server.pipeline.service.VariableService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 动作码：var-declare。
 */
object VarDeclareAction : IAction {

    private const val CODE_NAME: String = "name"
    private const val CODE_DATA_TYPE: String = "dataType"
    private const val CODE_TTL: String = "ttlSeconds"

    private fun log(robotId: Long, method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)

    override fun name(): String {
        return "声明变量"
    }

    override fun code(): String {
        return "var-declare"
    }

    override fun parameters(): List<ParamSpec> {
        return listOf(
            ParamSpec(CODE_NAME, "变量名"),
            ParamSpec(CODE_DATA_TYPE, "数据类型（INT/DOUBLE/STRING）"),
            ParamSpec(CODE_TTL, "TTL秒数", false)
        )
    }

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        val extraVars: Map<String, Any> = mapOf(
            "PARAMS" to Common.getTemplateParams(robot),
            "CONFIG" to Common.getConfigView(robot),
        )
        val name: String = (evalParam(robot, parameters, CODE_NAME, extraVars) as? String).takeUnless { it.isNullOrBlank() } ?: run {
            Common.warnThrottled(robot.robotId, "var-declare-name", "WARNING return blank param name taskid=${robot.taskid()}")
            return
        }
        val dataType: VariableDataType = VariableDataType.parse(evalParam(robot, parameters, CODE_DATA_TYPE, extraVars) as? String) ?: run {
            Common.warnThrottled(robot.robotId, "var-declare-type", "WARNING return invalid param dataType name=$name")
            return
        }
        // 86400 seconds is 24 hours. This default applies when the parameter is absent or evalLong
        // cannot read it, e.g. "abc". Zero or negative values pass through unchanged.
        val ttlSeconds: Long = evalLong(robot, parameters, CODE_TTL, extraVars) ?: 86400L
        if (!VariableService.declare(robot.robotId, robot.taskid(), name, dataType, ttlSeconds)) {
            Common.warnThrottled(robot.robotId, "var-declare-failed", "WARNING declare failed name=$name type=$dataType ttl=$ttlSeconds")
            return
        }
        log(robot.robotId, "execute", "declare name=$name type=$dataType ttl=$ttlSeconds")
    }

    /**
     * First match by code wins. An absent parameter gives null, which fails the name check and
     * makes the TTL fall back to its default.
     */
    private fun evalParam(robot: SmartAgv2403, parameters: List<ParamModel>, code: String, extraVars: Map<String, Any>): Any? {
        return parameters.firstOrNull { it.code == code }?.let { ParamScriptEvaluator.evalField(robot, it, extraVars) }
    }

    /**
     * Accepts numbers and numeric strings: 12.9 becomes 12 through toLong, and " 300 " becomes 300
     * after trim. Anything else yields null, including a fractional string such as "1.5".
     */
    private fun evalLong(robot: SmartAgv2403, parameters: List<ParamModel>, code: String, extraVars: Map<String, Any>): Long? {
        return when (val value: Any? = evalParam(robot, parameters, code, extraVars)) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> null
        }
    }
}
