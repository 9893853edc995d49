package com.galsatec.common.json

import com.google.gson.Gson
import kotlin.reflect.KClass

/** JSON with default Gson settings: null fields left out, runtime class serialised. */
object GsonLib {
    private val gson = Gson()

    fun toJson(obj: Any?): String = gson.toJson(obj)

    /** Throws on malformed input. */
    fun <T> toObject(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)

    /**
     * Gson ignores Kotlin nullability, so a field missing from the JSON can leave a non-null
     * property null.
     */
    fun <T : Any> toObject(json: String, clazz: KClass<T>): T = gson.fromJson(json, clazz.java)
}
