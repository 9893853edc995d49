/*
 * Converts between JSON text, Gson trees and plain Kotlin values, and pulls typed fields out of a
 * JsonObject. json2map parses text through JsonLib into a JsonObject, then readJsonObject,
 * readJsonElement and readJsonPrimitive recurse through it into nested maps, lists, Doubles,
 * Booleans, Strings and nulls. The get* accessors check each field's shape with AssertHelper
 * before reading it.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.common.json.JsonLib
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object JsonHelper {


    fun obj2json(obj: Any?): String? {
        // A null input gives null and never reaches JsonLib.
        obj ?: return null
        return JsonLib.toJson(obj)
    }


    fun json2obj(json: String): JsonObject {
        // The cast requires JsonLib.toObject to return a JsonObject; any other result makes the
        // cast fail.
        return JsonLib.toObject(json, JsonObject::class.java) as JsonObject
    }


    fun jobj2map(jobj: JsonObject): Map<String, Any?> {
        return JsonHelper.readJsonObject(jobj)
    }


    fun json2map(json: String): Map<String, Any?> {
        return JsonHelper.jobj2map(JsonHelper.json2obj(json))
    }


    fun readJsonObject(jobj: JsonObject): Map<String, Any?> {
        val r = mutableMapOf<String, Any?>()
        // mutableMapOf is insertion-ordered, so keys keep the order in which entrySet yields them.
        jobj.entrySet().forEach { e -> r.put(e.key, JsonHelper.readJsonElement(e.value)) }
        return r
    }


    fun readJsonElement(element: JsonElement): Any? {
        var r: Any?
        when {
            element.isJsonPrimitive -> {
                val primitive = element.asJsonPrimitive
                r = readJsonPrimitive(primitive)
            }
            element.isJsonObject -> {
                val jobj = element.asJsonObject
                r = readJsonObject(jobj)
            }
            element.isJsonArray -> {
                val array = element.asJsonArray
                // Each element is converted recursively, so nested arrays become lists of lists
                // and objects inside arrays become maps.
                r = array.map { readJsonElement(it) }
            }
            else -> {
                // Only JsonNull reaches this branch, so JSON null becomes a Kotlin null.
                r = null
            }
        }
        return r
    }


    fun readJsonPrimitive(value: JsonPrimitive): Any? {
        when {
            value.isNumber -> {
                // Every number becomes a Double, so 3 and 3.0 both read as 3.0, and integers above
                // 2^53 can lose precision.
                return value.asDouble
            }
            value.isBoolean -> {
                return value.asBoolean
            }
            value.isString -> {
                return value.asString
            }
            else -> {
                return null
            }
        }
    }


    fun getDouble(jobj: JsonObject, k: String): Double {
        val v = jobj.get(k)
        // Only presence and primitive shape are checked, so a string primitive such as "12" passes
        // and is parsed by asDouble, while a non-numeric string makes Gson throw
        // NumberFormatException.
        AssertHelper.isTrue(v != null && v.isJsonPrimitive, "invalid " + k)
        return v!!.asDouble
    }


    fun getInt(jobj: JsonObject, k: String): Int {
        val v = jobj.get(k)
        AssertHelper.isTrue(v != null && v.isJsonPrimitive, "invalid " + k)
        return v!!.asInt
    }


    fun getString(jobj: JsonObject, k: String): String {
        val v = jobj.get(k)
        AssertHelper.isTrue(v != null && v.isJsonPrimitive, "invalid " + k)
        // Non-string primitives are accepted and rendered as text, so 5 gives "5" and true gives
        // "true".
        return v!!.asString
    }


    fun getIntList(jobj: JsonObject, k: String): List<Int> {
        val v = jobj.get(k)
        AssertHelper.isTrue(v != null && v.isJsonArray, "invalid " + k)
        val a = v!!.asJsonArray
        val r = mutableListOf<Int>()
        for (e in a) {
            // Items are checked one at a time, so in [1, null] the 1 is added before the JsonNull
            // fails the check; an empty array gives an empty list.
            AssertHelper.isTrue(e != null && e.isJsonPrimitive, "invalid " + k + ".item")
            r.add(e.asJsonPrimitive.asInt)
        }
        return r
    }


    fun getStringList(jobj: JsonObject, k: String): List<String> {
        val v = jobj.get(k)
        AssertHelper.isTrue(v != null && v.isJsonArray, "invalid " + k)
        val a = v!!.asJsonArray
        val r = mutableListOf<String>()
        for (e in a) {
            AssertHelper.isTrue(e != null && e.isJsonPrimitive, "invalid " + k + ".item")
            r.add(e.asJsonPrimitive.asString)
        }
        return r
    }


    fun getObjectList(jobj: JsonObject, k: String): List<JsonObject> {
        val v = jobj.get(k)
        AssertHelper.isTrue(v != null && v.isJsonArray, "invalid " + k)
        val a = v!!.asJsonArray
        val r = mutableListOf<JsonObject>()
        for (e in a) {
            // Items must be objects, so a primitive or nested array inside the list fails the
            // check.
            AssertHelper.isTrue(e != null && e.isJsonObject, "invalid " + k + ".item")
            r.add(e.asJsonObject)
        }
        return r
    }

}
