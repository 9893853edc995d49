/*
 * Reads Modbus data for a station config path and caches the result per robot under that path.
 * execute evaluates the parameter scripts with both PARAMS and CONFIG, and requires cfgPath, host
 * and address. Port, unit id, function code and quantity come from the parameter if present,
 * otherwise from config keys under cfgPath, otherwise from the defaults. A rate limit keyed on the
 * configured poll interval gates the read. The read then starts asynchronously, and execute
 * returns before the callback stores the result through Common.setStationIoRead.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.modbus.ModbusGateway
import com.galsatec.agvserver.server.pipeline.modbus.ModbusReadRequest
import com.galsatec.agvserver.server.pipeline.modbus.ModbusReadResult
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.service.ActionRateLimitService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object ModbusReadAction : IAction {

    // 参数编码
    private const val CODE_CFG_PATH = "cfgPath"
    private const val CODE_HOST = "host"
    private const val CODE_PORT = "port"
    private const val CODE_UNIT_ID = "unitId"
    private const val CODE_FUNCTION_CODE = "functionCode"
    private const val CODE_ADDRESS = "address"
    private const val CODE_QUANTITY = "quantity"

    /**
     * These are fallbacks used when neither the parameter nor config supplies a value. 502 is the
     * standard Modbus TCP port, and function code 3 reads holding registers.
     */
    private const val DEFAULT_UNIT_ID = 1
    private const val DEFAULT_QUANTITY = 1
    private const val DEFAULT_PORT = 502
    private const val DEFAULT_FUNCTION_CODE = 3
    private const val DEFAULT_POLL_INTERVAL_MILLIS = 500L

    private fun log(robotId: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
    }

    override fun name(): String = "读Modbus并缓存"

    override fun code(): String = "modbus-read"

    override fun parameters(): List<ParamSpec> = listOf(
        ParamSpec(CODE_CFG_PATH, "站点配置路径"),
        ParamSpec(CODE_HOST, "主机"),
        ParamSpec(CODE_PORT, "端口", required = false),
        ParamSpec(CODE_UNIT_ID, "从站号", required = false),
        ParamSpec(CODE_FUNCTION_CODE, "功能码", required = false),
        ParamSpec(CODE_ADDRESS, "起始地址"),
        ParamSpec(CODE_QUANTITY, "读字数", required = false),
    )

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        // Unlike the HTTP action, scripts here also see the config view as CONFIG.
        val extraVars = mapOf(
            "PARAMS" to Common.getTemplateParams(robot),
            "CONFIG" to Common.getConfigView(robot),
        )
        val cfgPath = evalParam(robot, parameters, CODE_CFG_PATH, extraVars) as? String
        // cfgPath serves both as the prefix for config keys and as the cache key for the read
        // result.
        if (cfgPath.isNullOrBlank()) {
            executeLog(robot, "WARNING return blank param $CODE_CFG_PATH")
            return
        }
        val host = evalParam(robot, parameters, CODE_HOST, extraVars) as? String
        if (host.isNullOrBlank()) {
            executeLog(robot, "WARNING return blank param $CODE_HOST cfgPath=$cfgPath")
            return
        }
        // There is no config or default fallback for address. A missing or non-numeric value stops
        // the run.
        val address = evalInt(robot, parameters, CODE_ADDRESS, extraVars)
        if (address == null) {
            executeLog(robot, "WARNING return invalid param $CODE_ADDRESS cfgPath=$cfgPath")
            return
        }
        val view = Common.getConfigView(robot)
        // The lookup order is parameter, then config, then default. For example, with no port
        // parameter and "<cfgPath>.port" set to 1502, 1502 is used, and with neither, 502 is used.
        // A parameter that evaluates to non-numeric text falls through to config without a
        // warning.
        val port = evalInt(robot, parameters, CODE_PORT, extraVars)
            ?: view.asInt("$cfgPath.port") ?: DEFAULT_PORT
        val unitId = evalInt(robot, parameters, CODE_UNIT_ID, extraVars)
            ?: view.asInt("$cfgPath.unit-id") ?: DEFAULT_UNIT_ID
        val functionCode = evalInt(robot, parameters, CODE_FUNCTION_CODE, extraVars)
            ?: view.asInt("$cfgPath.function-code") ?: DEFAULT_FUNCTION_CODE
        val quantity = evalInt(robot, parameters, CODE_QUANTITY, extraVars)
            ?: view.asInt("$cfgPath.quantity") ?: DEFAULT_QUANTITY
        // No range checks are made on these values here.
        val request = ModbusReadRequest(host, port, unitId, functionCode, address, quantity)
        // The poll interval comes only from config, never from a parameter.
        val pollInterval = view.asLong("$cfgPath.poll-interval-ms") ?: DEFAULT_POLL_INTERVAL_MILLIS

        // The config interval is passed as the limiter window. A refused slot returns silently,
        // before the start log.
        if (!ActionRateLimitService.tryAcquire(this::class.java, robot.robotId, pollInterval)) return

        executeLog(
            robot,
            "read start cfgPath=$cfgPath host=$host port=${request.port} fc=${request.functionCode} " +
                "addr=${request.address} qty=${request.quantity}",
        )

        // No read result exists when execute returns. It is stored only once the gateway invokes
        // the callback.
        ModbusGateway.reader.readAsync(request) { result ->
            executeLambda(robot, cfgPath, result)
        }
    }

    private fun evalParam(
        robot: SmartAgv2403,
        parameters: List<ParamModel>,
        code: String,
        extraVars: Map<String, Any?>,
    ): Any? {
        val model = parameters.find { it.code == code } ?: return null
        return ParamScriptEvaluator.evalField(robot, model, extraVars)
    }

    /**
     * Numbers are truncated and strings are trimmed first. For example, " 40 " gives 40, while
     * "0x28" or "4.5" gives null.
     */
    private fun evalInt(
        robot: SmartAgv2403,
        parameters: List<ParamModel>,
        code: String,
        extraVars: Map<String, Any?>,
    ): Int? = when (val v = evalParam(robot, parameters, code, extraVars)) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull()
        else -> null
    }

    private fun lastRead(robot: SmartAgv2403, cfgPath: String): ModbusReadResult? = Common.getStationIoRead(robot, cfgPath)

    private fun executeLog(robot: SmartAgv2403, msg: Any) {
        log(robot.robotId, "execute", msg)
    }

    /**
     * The result is stored even when the read failed, replacing the last cached value. A warning
     * is logged only on failure.
     */
    private fun executeLambda(robot: SmartAgv2403, cfgPath: String, result: ModbusReadResult) {
        Common.setStationIoRead(robot, cfgPath, result)
        if (!result.ok) {
            log(robot.robotId, "execute", "WARNING read failed cfgPath=$cfgPath errmsg=${result.errmsg}")
        }
    }
}
