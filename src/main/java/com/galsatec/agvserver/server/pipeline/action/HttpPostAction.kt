/*
 * Runs a configured HTTP POST notification for a robot and records how it went. First, execute
 * evaluates each parameter script with the same PARAMS map. It then checks the url, the notify
 * kind, the item id and the body in that order, and any failed check is logged and ends the run.
 * Only after that does it ask ActionRateLimitService for a per-robot slot. It then posts the body
 * as JSON through one shared client and passes the outcome to Common.setNotifyResult.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.httpclient.OkHttpClientFactory
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.NotifyKind
import com.galsatec.agvserver.server.pipeline.model.NotifyResultLog
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamShape
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.service.ActionRateLimitService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.json.GsonLib
import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object HttpPostAction : IAction {
    private const val CODE_URL = "url"    // 通知地址
    private const val CODE_BODY = "body"        // 上报字段（子表）
    private const val CODE_KIND = "notifyKind"  // 通知种类，值与 NotifyKind.key 对应（脚本）
    private const val CODE_ITEMID = "itemid"    // 明细 ID（脚本）
    private const val CODE_BOXCODE = "boxCode"  // 箱码（脚本）

    private const val CLIENT_CONNECT_TIMEOUT_SECONDS = 2L
    private const val CLIENT_READ_TIMEOUT_SECONDS = 5L
    private const val CLIENT_WRITE_TIMEOUT_SECONDS = 5L
    private const val CLIENT_CALL_TIMEOUT_SECONDS = 10L

    /**
     * This one client is shared by every call. The call timeout caps the whole exchange at 10 s,
     * including the 2 s connect and the 5 s read and write limits. Only HTTP/1.1 is offered.
     */
    private val okHttpClient: OkHttpClient = OkHttpClientFactory.newOkHttpClient()
        .newBuilder()
        .connectTimeout(CLIENT_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(CLIENT_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(CLIENT_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(CLIENT_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    /**
     * Writes to the robot table, tagged with this object's simple class name and the given method
     * label.
     */
    private fun log(robotId: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
    }

    override fun name(): String = "发送HTTP POST"
    override fun code(): String = "http-post"
    override fun parameters(): List<ParamSpec> = listOf(
        ParamSpec(CODE_URL, "通知地址"),
        // body：字段表（子表）
        ParamSpec(CODE_BODY, "报文字段表", shapes = setOf(ParamShape.FIELDS)),
        ParamSpec(CODE_KIND, "通知种类"),
        ParamSpec(CODE_ITEMID, "明细ID"),
        ParamSpec(CODE_BOXCODE, "箱码", false),
    )

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        // Every script sees the template parameters under the name PARAMS.
        val extraVars = mapOf("PARAMS" to Common.getTemplateParams(robot))
        val url = evalParam(robot, parameters, CODE_URL, extraVars) as? String
        // A missing, non-string or blank value ends the run with only a warning, and no notify
        // result is recorded.
        if (url.isNullOrBlank()) {
            executeLog(robot, "WARNING return blank param $CODE_URL")
            return
        }
        val kindKey = evalParam(robot, parameters, CODE_KIND, extraVars) as? String
        // Picks the first NotifyKind whose key matches the value, ignoring case. A non-string or
        // unmatched value leaves kind null.
        val kind = kindKey?.let { key -> NotifyKind.entries.firstOrNull { it.key.equals(key, ignoreCase = true) } }
        if (kind == null) {
            // The warning shows the raw script text, not the evaluated value.
            executeLog(robot, "WARNING return invalid param $CODE_KIND value=${rawScript(parameters, CODE_KIND)}")
            return
        }
        val itemid = evalItemid(robot, parameters, extraVars)
        // Zero and negative ids are rejected. For example, "12" passes as 12, while "0" or "12.5"
        // stops the run.
        if (itemid == null || itemid <= 0L) {
            executeLog(robot, "WARNING return invalid param $CODE_ITEMID value=${rawScript(parameters, CODE_ITEMID)}")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val body = evalParam(robot, parameters, CODE_BODY, extraVars) as? Map<Any?, Any?>
        if (body == null) {
            executeLog(robot, "WARNING return param $CODE_BODY not fields kind=$kind itemid=$itemid")
            return
        }
        // Optional and unchecked. The value is null when the parameter is absent or does not
        // evaluate to a String.
        val boxCode = evalParam(robot, parameters, CODE_BOXCODE, extraVars) as? String

        // A refused slot returns silently, with no log line and no notify result. Runs with
        // invalid parameters never reach this call.
        if (!ActionRateLimitService.tryAcquire(this::class.java, robot.robotId)) return

        // Keys become strings through toString, so a null key becomes "null". Keys with the same
        // string form collapse, and associate keeps the last one.
        val stringMap = body.entries.associate { it.key.toString() to it.value }
        val json = GsonLib.toJson(stringMap)

        // 发送 HTTP POST
        var success = false
        // Stays 0 when no response arrives, which marks an exception path in the record.
        var httpStatus = 0
        var errmsg: String? = null
        try {
            val request = Request.Builder()
                .url(url)
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            // Blocks the calling thread for at most the 10 s call timeout. The use block closes
            // the response.
            okHttpClient.newCall(request).execute().use { response ->
                httpStatus = response.code
                // Only 2xx codes count as success. For example, 204 passes but 302 or 500 does
                // not.
                success = response.isSuccessful
                if (!success) errmsg = response.message
            }
        } catch (e: Exception) {
            // Covers network errors, timeouts and an invalid url rejected by Request.Builder. In
            // each case success stays false and httpStatus stays 0.
            errmsg = e::class.java.simpleName + ": " + e.message
        }

        // 日志 + 结果记录
        executeLog(robot, "kind=$kind itemid=$itemid box=$boxCode ok=$success http=$httpStatus msg=$errmsg url=$url")
        // Every attempt that got past the rate limit is recorded, whether it succeeded or failed.
        Common.setNotifyResult(
            robot,
            NotifyResultLog(
                kind = kind,
                itemid = itemid,
                boxcode = boxCode,
                success = success,
                httpStatus = httpStatus,
                errmsg = errmsg,
            ),
        )
    }

    /**
     * 求值一个模板参数；参数未配置时返回 null。
     */
    private fun evalParam(
        robot: SmartAgv2403,
        parameters: List<ParamModel>,
        code: String,
        extraVars: Map<String, Any?>,
    ): Any? {
        // The first parameter with a matching code is used. An absent parameter yields null
        // without running any script.
        val model = parameters.find { it.code == code } ?: return null
        return ParamScriptEvaluator.evalField(robot, model, extraVars)
    }

    /**
     * Numbers are truncated, so 7.9 becomes 7. Strings are not trimmed, so " 12" gives null and is
     * rejected.
     */
    private fun evalItemid(
        robot: SmartAgv2403,
        parameters: List<ParamModel>,
        extraVars: Map<String, Any?>,
    ): Long? = when (val v = evalParam(robot, parameters, CODE_ITEMID, extraVars)) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }

    /**
     * Used only in warning messages. The result is null when the parameter is absent.
     */
    private fun rawScript(parameters: List<ParamModel>, code: String): String? =
        parameters.find { it.code == code }?.script

    /**
     * execute 阶段的日志。
     */
    private fun executeLog(robot: SmartAgv2403, msg: Any) {
        log(robot.robotId, "execute", msg)
    }

}
