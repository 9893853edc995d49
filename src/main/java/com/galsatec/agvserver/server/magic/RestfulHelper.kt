/*
 * Sends outgoing HTTP calls through one shared RestTemplate whose connect and read timeouts come
 * from RCSEnv in seconds. post sends a form body, get turns the value map into an encoded query
 * string, and postjson sends a Gson-serialized JSON body. Each returns the response body as a
 * string.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.agvserver.server.env.RCSEnv
import java.time.Duration
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap
import org.springframework.web.util.UriComponentsBuilder

object RestfulHelper {
    val mHttpClient = RestTemplateBuilder()
        .setConnectTimeout(Duration.ofSeconds(RCSEnv.RCS_HTTP_CLIENT_CONN_TIMEOUT_SECONDS))
        .setReadTimeout(Duration.ofSeconds(RCSEnv.RCS_HTTP_CLIENT_READ_TIMEOUT_SECONDS))
        .build()

    val restClient get() = mHttpClient

    /**
     * Null values are dropped and each key gets a single-element list, so {a=1, b=null} becomes
     * {a=[1]}.
     */
    private fun <T> toMultiValueMap(map: Map<String, T>): LinkedMultiValueMap<String, T> {
        val ret = LinkedMultiValueMap<String, T>()
        map.forEach { (key, value) ->
            if (value != null) {
                ret[key] = value
            }
        }
        return ret
    }

    fun newHttpEntity(
        headerMap: Map<String, String>,
        valueMap: Map<String, *>
    ): HttpEntity<MultiValueMap<String, *>> {
        val mapHeaders = toMultiValueMap(headerMap)
        val mapValues = toMultiValueMap(valueMap)
        // RestTemplate writes a MultiValueMap body as form data.
        val request = HttpEntity<MultiValueMap<String, *>>(mapValues, mapHeaders)
        return request
    }

    fun post(url: String, headerMap: Map<String, String>, valueMap: Map<String, *>): String? {
        val request = newHttpEntity(headerMap, valueMap)
        return restClient.postForObject(url, request, String::class.java)
    }

    fun get(url: String, headerMap: Map<String, String>, valueMap: Map<String, *>): String? {
        val request = newHttpEntity(headerMap, emptyMap<String, Any>())
        val builder = UriComponentsBuilder.fromUriString(url)
        val uriVariables = mutableMapOf<String, Any?>()
        valueMap.forEach { key, value ->
            if (value == null) {
                builder.queryParam(key, value)
            } else {
                // Values go through numbered placeholders p0, p1 and so on. The counter only grows
                // for non-null values, and a null value adds the key with no value.
                val varName = "p${uriVariables.size}"
                uriVariables[varName] = value
                builder.queryParam(key, "{$varName}")
            }
        }
        // Expanding after encode() encodes each value in full, so {name=a&b, x=null} gives
        // ?name=a%26b&x instead of splitting the value at the ampersand.
        val uriWithParams = builder.encode().buildAndExpand(uriVariables).toUri()
        val respEntity = restClient.exchange(uriWithParams, HttpMethod.GET, request, String::class.java)
        return respEntity.body
    }

    fun postjson(url: String, body: Any, headers: Map<String, String> = emptyMap()): String? {
        val json = MagicHelper.gson.toJson(body)
        val headers1 = HttpHeaders().apply {
            headers.forEach { (k, v) -> set(k, v) }
            // This is set after the caller's headers are copied, so it overrides any Content-Type
            // the caller passes.
            contentType = MediaType.APPLICATION_JSON
        }
        val entity = HttpEntity(json, headers1)
        return restClient.postForObject(url, entity, String::class.java)
    }
}
