/*
 * Checks and resolves the parameters of a Modbus write action for one robot, then passes one write
 * request to the gateway without waiting for the result. execute evaluates each parameter through
 * ParamScriptEvaluator with PARAMS and CONFIG as extra variables. It stops with a WARNING log at
 * the first missing required value. Port and unit id come from the script, then from the config
 * under cfgPath, then from a constant. ActionRateLimitService must grant a slot before the write,
 * and failures of the asynchronous write reach the Influx log only through the callback.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.modbus.ModbusGateway
import com.galsatec.agvserver.server.pipeline.modbus.ModbusWriteRequest
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.service.ActionRateLimitService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * ModbusWriteAction
 * 向 Modbus 从站写入一组值（功能码默认 16）。
 *
 * 参数设计：
 *   - `cfgPath`（必须）：配置路径；port / unit-id / poll-interval-ms 未显式给出时从该路径下读取。
 *   - `host`（必须）：目标主机。
 *   - `port`（可选）：默认 cfgPath.port 或 502。
 *   - `unitId`（可选）：默认 cfgPath.unit-id 或 1。
 *   - `functionCode`（可选）：默认 16。
 *   - `address`（必须）：起始地址。
 *   - `values`（必须）：写入值列表，例如 `{1, 0, 1}`；也可为单个数字或逗号分隔字符串。
 */
object ModbusWriteAction : IAction {

    override fun name(): String = "写Modbus信号"
    override fun code(): String = "modbus-write"

    private val CODE_CFG_PATH = "cfgPath"
    private val CODE_HOST = "host"
    private val CODE_PORT = "port"
    private val CODE_UNIT_ID = "unitId"
    private val CODE_FUNCTION_CODE = "functionCode"
    private val CODE_ADDRESS = "address"
    private val CODE_VALUES = "values"

    private const val DEFAULT_UNIT_ID = 1
    private const val DEFAULT_PORT = 502
    /**
     * 0x10 is Modbus function code 16, Write Multiple Registers; the function code has no config
     * lookup, so only the script or this constant supplies it.
     */
    private const val DEFAULT_FUNCTION_CODE = 0x10
    /**
     * Used as the rate-limit window when the config under cfgPath has no poll-interval-ms entry.
     */
    private const val DEFAULT_POLL_INTERVAL_MILLIS = 500L

    override fun parameters(): List<ParamSpec> = listOf(
        ParamSpec(CODE_CFG_PATH, "站点配置路径"),
        ParamSpec(CODE_HOST, "主机"),
        ParamSpec(CODE_PORT, "端口", required = false),
        ParamSpec(CODE_UNIT_ID, "从站号", required = false),
        ParamSpec(CODE_FUNCTION_CODE, "功能码", required = false),
        ParamSpec(CODE_ADDRESS, "起始地址"),
        ParamSpec(CODE_VALUES, "写入值")
    )

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        // Built once and passed to every evaluation below; inside ParamScriptEvaluator.eval these
        // entries replace the PARAMS and CONFIG it would otherwise fetch itself.
        val extraVars: Map<String, Any?> = mapOf(
            "PARAMS" to Common.getTemplateParams(robot),
            "CONFIG" to Common.getConfigView(robot)
        )

        // 1) cfgPath 必须非空
        val cfgPath = evalParam(robot, parameters, CODE_CFG_PATH, extraVars) as? String
        if (cfgPath.isNullOrBlank()) {
            executeLog(robot, "WARNING return blank param ${CODE_CFG_PATH}")
            return
        }

        // 2) host / address / values 必须非空
        val host = evalParam(robot, parameters, CODE_HOST, extraVars) as? String
        if (host.isNullOrBlank()) {
            executeLog(robot, "WARNING return blank param ${CODE_HOST} cfgPath=$cfgPath")
            return
        }
        // The address must evaluate to a number or a numeric string; a result such as "0x10" or a
        // boolean gives null and ends the action here.
        val address = evalInt(robot, parameters, CODE_ADDRESS, extraVars)
        if (address == null) {
            executeLog(robot, "WARNING return invalid param ${CODE_ADDRESS} cfgPath=$cfgPath")
            return
        }
        val values = evalValues(robot, parameters, extraVars)
        if (values.isEmpty()) {
            executeLog(robot, "WARNING return empty param ${CODE_VALUES} cfgPath=$cfgPath")
            return
        }

        // 3) 其它字段：script 里若没填则回退到 cfgPath 下的同名字段，若都没有则取默认值
        val cfgView = Common.getConfigView(robot)
        // Example: with no port parameter and a config entry cfgPath.port = 1502 the port is 1502,
        // and with neither it is 502; a port script that yields a non-numeric string also falls
        // through to the config.
        val port = evalInt(robot, parameters, CODE_PORT, extraVars)
            ?: cfgView.asInt("${cfgPath}.port")
            ?: DEFAULT_PORT
        val unitId = evalInt(robot, parameters, CODE_UNIT_ID, extraVars)
            ?: cfgView.asInt("${cfgPath}.unit-id")
            ?: DEFAULT_UNIT_ID
        val functionCode = evalInt(robot, parameters, CODE_FUNCTION_CODE, extraVars) ?: DEFAULT_FUNCTION_CODE

        val request = ModbusWriteRequest(
            host = host,
            port = port,
            unitId = unitId,
            functionCode = functionCode,
            address = address,
            values = values
        )

        // 4) 按 cfgPath 下的 poll-interval-ms 做限流（按动作类与机器人）
        val pollInterval = cfgView.asLong("${cfgPath}.poll-interval-ms") ?: DEFAULT_POLL_INTERVAL_MILLIS
        // The key is this object's class plus the robot id; when tryAcquire returns false the
        // write is dropped with no log entry, unlike the parameter checks above.
        if (!ActionRateLimitService.tryAcquire(javaClass, robot.robotId, pollInterval)) {
            return // 在 poll-interval-ms 间隔内已写过，跳过
        }

        executeLog(
            robot,
            "write start cfgPath=$cfgPath host=$host port=$port fc=$functionCode addr=$address values=$values"
        )
        // writeAsync returns without waiting, so execute finishes before the outcome is known; the
        // callback logs only failures, and a success leaves no entry beyond the start line.
        ModbusGateway.writer.writeAsync(request) { result ->
            if (!result.ok) {
                log(robot.robotId, "execute", "WARNING write failed cfgPath=$cfgPath errmsg=${result.errmsg}")
            }
        }
    }

    private fun evalParam(
        robot: SmartAgv2403,
        parameters: List<ParamModel>,
        code: String,
        extraVars: Map<String, Any?>
    ): Any? {
        val model = parameters.firstOrNull { it.code == code } ?: return null
        return ParamScriptEvaluator.evalField(robot, model, extraVars)
    }

    private fun evalInt(
        robot: SmartAgv2403,
        parameters: List<ParamModel>,
        code: String,
        extraVars: Map<String, Any?>
    ): Int? {
        val v = evalParam(robot, parameters, code, extraVars)
        // Numbers are truncated, so 2.9 becomes 2; strings are trimmed first, so " 40001 " parses,
        // but "40001.0" gives null.
        return when (v) {
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull()
            else -> null
        }
    }

    private fun evalValues(
        robot: SmartAgv2403,
        parameters: List<ParamModel>,
        extraVars: Map<String, Any?>
    ): List<Int> {
        val v = evalParam(robot, parameters, CODE_VALUES, extraVars)
        // Entries that cannot be read are dropped instead of rejecting the whole list: {1, null,
        // "x", 2} yields [1, 2], and "1,,3" yields [1, 3]; any other result type, including null,
        // yields an empty list, which makes execute stop.
        return when (v) {
            is List<*> -> v.mapNotNull { e ->
                when (e) {
                    is Number -> e.toInt()
                    null -> null
                    else -> e.toString().trim().toIntOrNull()
                }
            }
            is Number -> listOf(v.toInt())
            // 兼容脚本直接返回逗号分隔字符串，例如 "1,2,3"
            is String -> v.split(",").mapNotNull { it.trim().toIntOrNull() }
            else -> emptyList()
        }
    }

    /**
     * Without a message the entry is recorded as "called"; rows go to the robot table under this
     * object's class name.
     */
    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    private fun executeLog(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "execute", msg)
    }
}
