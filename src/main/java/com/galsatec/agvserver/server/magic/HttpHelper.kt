package com.galsatec.agvserver.server.magic

import com.galsatec.agvserver.server.httpclient.OkHttpClientFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Magic module `http`; LesNotifyService posts its notifications with it.
 */
object HttpHelper {
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Created on the first post, then reused for every later call.
     */
    private val client by lazy { OkHttpClientFactory.newOkHttpClient() }

    /**
     * POSTs json as application/json. Returns the response body bytes, or null when the call
     * fails or the status is not 2xx.
     */
    fun postjson(url: String, json: String): ByteArray? {
        val request = Request.Builder().url(url).post(json.toRequestBody(JSON_MEDIA_TYPE)).build()
        return runCatching {
            // use closes the response on every path. runCatching turns network and I/O errors into
            // null.
            client.newCall(request).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        }.getOrNull()
    }
}
