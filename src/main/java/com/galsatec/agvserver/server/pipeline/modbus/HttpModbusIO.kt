/*
 * Turns Modbus read and write requests into JSON POSTs to a gateway over one shared OkHttp client
 * and hands each outcome to a caller's callback. readAsync and writeAsync build the body, enqueue
 * the call and turn transport errors, non-2xx status and thrown exceptions into a failed result,
 * while successful read bodies go through parseRead. Callbacks run on OkHttp dispatcher threads,
 * so onResult should return quickly. Only failed reads that got a response are logged.
 */
package com.galsatec.agvserver.server.pipeline.modbus

import com.galsatec.agvserver.server.httpclient.OkHttpClientFactory
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP Modbus IO shell. Its async functions fire OkHttp calls and keep the
 * request/callback lifecycle in the outer layer. Pure parsing lives in parseRead.
 */
object HttpModbusIO {
    private const val CONNECT_TIMEOUT_SECONDS = 2L
    private const val READ_TIMEOUT_SECONDS = 3L
    private const val WRITE_TIMEOUT_SECONDS = 3L
    /**
     * The call timeout caps the whole exchange at 5 s, even though the connect, write and read
     * limits add up to 8 s.
     */
    private const val CALL_TIMEOUT_SECONDS = 5L

    private val JSON = "application/json".toMediaType()
    /**
     * Built from the factory client with newBuilder, so it keeps that client's settings except for
     * the overridden timeouts and protocol.
     */
    private val okHttpClient = OkHttpClientFactory.newOkHttpClient()
        .newBuilder()
        .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    internal fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    // gson 拼 body
    private fun reqBody(r: ModbusReadRequest): String =
        JsonObject().apply {
            // These keys form the body the gateway receives, so renaming one changes the wire
            // contract.
            addProperty("host", r.host); addProperty("port", r.port); addProperty("unitId", r.unitId)
            addProperty("functionCode", r.functionCode); addProperty("address", r.address)
            addProperty("quantity", r.quantity)
        }.toString()
    private fun writeBody(r: ModbusWriteRequest): String =
        JsonObject().apply {
            addProperty("host", r.host); addProperty("port", r.port); addProperty("unitId", r.unitId)
            addProperty("functionCode", r.functionCode); addProperty("address", r.address)
            // Each value is converted with toInt() and sent as a JSON number, so values [1, 0]
            // serialize as "values":[1,0].
            val arr = JsonArray().apply { r.values.forEach { add(it.toInt()) } }
            add("values", arr)
        }.toString()

    // 异步读：enqueue，回调跑 okhttp 内部线程；解析下发 onResult，失败也必回调一次
    fun readAsync(url: String, request: ModbusReadRequest, onResult: (ModbusReadResult) -> Unit) {
        val httpReq = Request.Builder().url(url)
            .post(reqBody(request).toRequestBody(JSON)).build()
        okHttpClient.newCall(httpReq).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Connect errors, timeouts and cancellation arrive here with the exception's class
                // name and message, and this path is not logged.
                onResult(ModbusReadResult(false, errmsg = "${e.javaClass.simpleName}: ${e.message}", at = Helpers.nanos()))
            }
            override fun onResponse(call: Call, response: Response) {
                val at = Helpers.nanos()
                val result = try {
                    // use closes the response even if reading the body throws, which returns the
                    // connection to the pool.
                    response.use { resp ->
                        val text = resp.body?.string()
                        // A non-2xx status or a blank body fails with the status line, so a 200
                        // with an empty body reports http=200 plus the message.
                        if (!resp.isSuccessful || text.isNullOrBlank())
                            ModbusReadResult(false, errmsg = "http=${resp.code} msg=${resp.message}", at = at)
                        else parseRead(text)
                    }
                } catch (e: Exception) {
                    // Catches IOExceptions from reading the body and anything parseRead throws, so
                    // the callback still receives a result.
                    ModbusReadResult(false, errmsg = "${e.javaClass.simpleName}: ${e.message}", at = at)
                }
                if (!result.ok) log("readAsync", "WARNING read failed url=$url error=${result.errmsg}")
                // onResult is called outside the try, so an exception from the callback is not
                // turned into a second result.
                onResult(result)
            }
        })
    }

    // 异步写：enqueue，成败都回调一次
    fun writeAsync(url: String, request: ModbusWriteRequest, onResult: (ModbusWriteResult) -> Unit) {
        val httpReq = Request.Builder().url(url)
            .post(writeBody(request).toRequestBody(JSON)).build()
        okHttpClient.newCall(httpReq).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(ModbusWriteResult(false, Helpers.nanos(), "${e.javaClass.simpleName}: ${e.message}"))
            }
            override fun onResponse(call: Call, response: Response) {
                val at = Helpers.nanos()
                val result = try {
                    // Write success depends only on the status code, and the response body is
                    // never read.
                    response.use { resp ->
                        if (resp.isSuccessful) ModbusWriteResult(true, at)
                        else ModbusWriteResult(false, at, "http=${resp.code} msg=${resp.message}")
                    }
                } catch (e: Exception) {
                    ModbusWriteResult(false, at, "${e.javaClass.simpleName}: ${e.message}")
                }
                onResult(result)
            }
        })
    }

    // JSON 响应解析：{"success":true,"raw":[..],"value":N} / {"success":false,"error":"..."}
    internal fun parseRead(text: String): ModbusReadResult {
        val at = Helpers.nanos()
        // Invalid JSON and a non-object root such as an array both give the same failure.
        val root = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            ?: return ModbusReadResult(false, errmsg = "resp not a json object", at = at)
        // Only a JSON boolean true counts as success, so the string "true" or the number 1 fails.
        if (!(root["success"]?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean } ?: false)) {
            // A missing or null error falls back to "success=false".
            val err = root["error"]?.takeIf { !it.isJsonNull }?.asString ?: "success=false"
            return ModbusReadResult(false, errmsg = err, at = at)
        }
        // Elements that don't convert to Long are dropped, so [1,"x",3] becomes [1,3], and a
        // missing raw gives an empty list.
        val raw = root["raw"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { el -> runCatching { el.asLong }.getOrNull() } ?: emptyList()
        // A missing or non-numeric value leaves value null while the result stays ok.
        val value = root["value"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.let { runCatching { it.asLong }.getOrNull() }
        return ModbusReadResult(true, raw = raw, value = value, at = at)
    }
}
