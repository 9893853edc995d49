/*
 * Models a JSON reply to a RequestLog, read through GsonLib with field names matched in several
 * spellings. parse first strips an optional {"d":...} envelope, then deserializes the body and
 * links the reply to its request. failed builds a failure locally with no body at all. The request
 * link and handleflag are @Transient fields set in code rather than read from the body.
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

open class ResponseLog {
    @Transient
    var request: RequestLog? = null

    @Transient
    val handleflag = AtomicInteger(0)

    /**
     * Set when the object is built, so expired measures age from construction, unless the body
     * itself carries a timenanos field.
     */
    var timenanos = Helpers.nanos()

    /**
     * The alternates accept Success, success or SUCCESS; when the key is missing the value stays
     * false.
     */
    @SerializedName("Success", alternate = ["success", "SUCCESS"])
    var success = false

    @SerializedName("Message", alternate = ["message", "MESSAGE"])
    var message: String? = null

    @SerializedName("Result", alternate = ["result", "RESULT"])
    var result: Result? = null

    fun expired(duration: Duration) = timenanos + duration.toNanos() <= Helpers.nanos()

    override fun toString(): String = "ResponseLog(request=$request, success=$success, message=$message, result=$result, handleflag=${handleflag.get()}, timenanos=$timenanos)"

    open class Result {
        @SerializedName("HasContainer", alternate = ["hasContainer", "hascontainer", "has_container"])
        var hasContainer = false

        @SerializedName("LocationCode", alternate = ["locationCode", "locationcode", "location_code"])
        var locationCode: String? = null

        @SerializedName("ContainerCode", alternate = ["containerCode", "containercode", "container_code"])
        var containerCode: String? = null

        @SerializedName("SuggestedAction", alternate = ["suggestedAction", "suggestedaction", "suggested_action"])
        var suggestedAction: String? = null

        override fun toString(): String {
            return "Result(hasContainer=$hasContainer, locationCode=$locationCode, containerCode=$containerCode, suggestedAction=$suggestedAction)"
        }
    }

    companion object {
        /**
         * Builds a failure that is not parsed from any reply, with result left null.
         */
        fun failed(request: RequestLog, message: String?) = ResponseLog().also {
            it.request = request
            it.success = false
            it.message = message
        }

        /**
         * After deserializing, a success that has no Result is downgraded to failure. As a result,
         * success true always means result is non-null.
         */
        fun parse(request: RequestLog, body: String): ResponseLog {
            // Falls back to the raw body whenever no usable envelope is found.
            val json = unwrapD(body) ?: body
            return GsonLib.toObject(json, ResponseLog::class.java).also {
                it.request = request
                if (it.success && it.result == null) {
                    it.success = false
                }
            }
        }

        /**
         * Unwraps a response of the form {"d":"<json>"} or {"d":{...}}.
         * Returns the inner JSON string if wrapped, otherwise null.
         */
        private fun unwrapD(body: String): String? {
            // A cheap substring test that skips JSON parsing for bodies that never contain the
            // quoted key d.
            if (!body.contains("\"d\"")) {
                return null
            }
            // A body that is not JSON, or is not an object, yields null, so parse hands the raw
            // text to GsonLib.
            val element = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
            val dElement = element.get("d") ?: return null
            // A string d is kept only if its trimmed text parses as JSON; for example,
            // {"d":"{\"Success\":true}"} yields {"Success":true}.
            if (dElement.isJsonPrimitive && dElement.asJsonPrimitive.isString) {
                val text = dElement.asString.trim()
                if (text.isEmpty()) {
                    return null
                }
                return if (runCatching { JsonParser.parseString(text) }.isSuccess) text else null
            }
            // An object d is re-serialized to text; arrays, numbers, booleans and JSON null fall
            // through to null.
            if (dElement.isJsonObject) {
                return dElement.toString()
            }
            return null
        }
    }
}
