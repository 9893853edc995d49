package com.galsatec.common.strings

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader

/**
 * Built once and shared by every call.
 */
private val elementAdapter = Gson().getAdapter(JsonElement::class.java)

/** True when the whole text is valid JSON (strict; any top-level kind); blank text gives false. Never throws. */
fun isJson(s: String): Boolean {
    if (s.isBlank()) return false
    return try {
        val reader = JsonReader(StringReader(s))
        elementAdapter.read(reader)
        // Without this check "{} {}" would pass, since read stops after the first value; trailing
        // text gives another token or throws.
        reader.peek() == JsonToken.END_DOCUMENT
    } catch (e: Exception) {
        false
    }
}

@JvmName("isJsonText")
fun String.isJson(): Boolean = isJson(this)

val String.isJson: Boolean
    @JvmName("isJsonProperty") get() = isJson(this)
