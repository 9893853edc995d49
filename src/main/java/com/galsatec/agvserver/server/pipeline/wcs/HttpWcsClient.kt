/*
 * Posts a box request as a JSON body to a caller-given URL without blocking, and hands a
 * WcsCallResult to the caller's callback. requestAsync and confirmAsync both go through postAsync
 * and differ only in the label they log on failure. One shared HTTP/1.1 client with short timeouts
 * serves every call. Transport errors, non-2xx statuses, exceptions while reading, and bodies that
 * are not JSON objects all become ok=false results. A JSON object body yields ok=true, with
 * allowed taken from its success field.
 */
package com.galsatec.agvserver.server.pipeline.wcs

import com.galsatec.agvserver.server.httpclient.OkHttpClientFactory
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object HttpWcsClient : IWcsClient {

    /**
     * The call timeout caps the whole call, so although connect, write and read allow 2+3+3=8
     * seconds, a call still ends after 5.
     */
    private const val CONNECT_TIMEOUT_SECONDS = 2L
    private const val READ_TIMEOUT_SECONDS = 3L
    private const val WRITE_TIMEOUT_SECONDS = 3L
    private const val CALL_TIMEOUT_SECONDS = 5L

    private const val HEADER_APPCODE = "APPCODE"

    private val JSON = "application/json;charset=utf-8".toMediaType()

    /**
     * newBuilder keeps the factory client's settings and shares its connection pool and
     * dispatcher, overriding only timeouts and protocols.
     */
    private val okHttpClient: OkHttpClient = OkHttpClientFactory.newOkHttpClient().newBuilder()
        .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    private fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    /**
     * A null cell or box is added as a JSON null.
     */
    private fun reqBody(req: WcsBoxRequest): String {
        val o = JsonObject()
        o.addProperty("cell", req.cell)
        o.addProperty("box", req.box)
        o.addProperty("wmsTaskId", req.wmsTaskId)
        o.addProperty("emptyFlag", req.emptyFlag)
        o.addProperty("robotId", req.robotId)
        return o.toString()
    }

    /**
     * The result reaches onResult unchanged; a failure is only logged in addition.
     */
    override fun requestAsync(
        url: String,
        appcode: String?,
        request: WcsBoxRequest,
        onResult: (WcsCallResult) -> Unit,
    ) {
        postAsync(url, appcode, request) { res ->
            if (!res.ok) {
                log("requestAsync", "WARNING request failed url=$url error=${res.message}")
            }
            onResult(res)
        }
    }

    override fun confirmAsync(
        url: String,
        appcode: String?,
        request: WcsBoxRequest,
        onResult: (WcsCallResult) -> Unit,
    ) {
        postAsync(url, appcode, request) { res ->
            if (!res.ok) {
                log("confirmAsync", "WARNING confirm failed url=$url error=${res.message}")
            }
            onResult(res)
        }
    }

    private fun postAsync(
        url: String,
        appcode: String?,
        request: WcsBoxRequest,
        onResult: (WcsCallResult) -> Unit,
    ) {
        val builder = Request.Builder()
            .url(url)
            .post(reqBody(request).toRequestBody(JSON))

        // A blank appcode such as "  " is treated like null and sends no header.
        if (!appcode.isNullOrBlank()) {
            builder.header(HEADER_APPCODE, appcode)
        }

        // enqueue returns at once, and OkHttp invokes exactly one of onFailure or onResponse on a
        // background thread.
        okHttpClient.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Code 0 marks that no HTTP status was received.
                onResult(
                    WcsCallResult(
                        ok = false,
                        allowed = false,
                        code = 0,
                        message = "${e.javaClass.simpleName}: ${e.message}",
                        at = Helpers.nanos(),
                    )
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // This timestamp is used only for failure results; a parsed result takes its own
                // inside parse.
                val at = Helpers.nanos()
                val res = try {
                    // use closes the response even when reading the body or parsing throws.
                    response.use { resp ->
                        val text = resp.body?.string()
                        // For a non-2xx status such as 503 the body is ignored, giving code=503
                        // and "http=503 msg=...".
                        if (!resp.isSuccessful) {
                            WcsCallResult(
                                ok = false,
                                allowed = false,
                                code = resp.code,
                                message = "http=${resp.code} msg=${resp.message}",
                                at = at,
                            )
                        } else {
                            parse(resp.code, text)
                        }
                    }
                } catch (e: Exception) {
                    // Reached when reading the body fails or parse throws.
                    WcsCallResult(
                        ok = false,
                        allowed = false,
                        code = 0,
                        message = "${e.javaClass.simpleName}: ${e.message}",
                        at = at,
                    )
                }
                // The callback runs outside the try, so an exception it throws is not caught here
                // and cannot trigger a second result.
                onResult(res)
            }
        })
    }

    // Reads success/code/message from a JSON object body; anything else counts as a failed call.
    internal fun parse(httpStatus: Int, text: String?): WcsCallResult {
        val at = Helpers.nanos()
        if (text != null) {
            // Malformed JSON makes parseString throw, and an array or primitive makes asJsonObject
            // throw; both become null.
            val root = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            if (root != null) {
                // Only a boolean true counts; the string "true" or a missing field gives false.
                val success = root.get("success")?.let { elem ->
                    elem.isJsonPrimitive && elem.asJsonPrimitive.isBoolean && elem.asBoolean
                } ?: false
                // Only a JSON number is read; a string like "200" gives 0.
                val code = root.get("code")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.let {
                    runCatching { it.asInt }.getOrNull()
                } ?: 0
                // A missing or null message gives null, and so does a value that cannot be read as
                // a string.
                val msg = root.get("message")?.takeIf { !it.isJsonNull }?.let {
                    runCatching { it.asString }.getOrNull()
                }
                // ok=true only means the reply was a JSON object; allowed carries the remote
                // decision.
                return WcsCallResult(ok = true, allowed = success, code = code, message = msg, at = at)
            }
        }
        // The HTTP status is kept here, so an empty 200 reply gives code=200 with ok=false.
        return WcsCallResult(ok = false, allowed = false, code = httpStatus, message = "resp not a json object", at = at)
    }
}
