package com.galsatec.common.json

import com.google.gson.Gson

/** JSON with default Gson settings; field names are written as declared. */
object JsonLib {
    private val gson = Gson()

    /**
     * Unlike GsonLib.toJson, this does not take null.
     */
    fun toJson(obj: Any): String = gson.toJson(obj)

    /** Throws on malformed input or a wrong top-level kind; empty input gives null. */
    fun <T> toObject(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)
}
