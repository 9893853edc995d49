/*
 * Holds box code strings that round-trip through the shared Gson instance, with parsing that falls
 * back to an empty list.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.agvserver.server.magic.MagicHelper

class BoxCodeList() : ArrayList<String>() {
    fun toJson(): String {
        return MagicHelper.gson.toJson(this)
    }

    companion object {
        val EMPTY = BoxCodeList()

        fun ofstring(it: String?): BoxCodeList {
            return if (it.isNullOrBlank()) {
                BoxCodeList()
            } else if (it[0] == '[') {
                fromJson(it)
            } else {
                BoxCodeList()
            }
        }

        fun fromJson(json: String): BoxCodeList {
            val result = runCatching {
                MagicHelper.gson.fromJson(json, BoxCodeList::class.java)
            }
            // A parse failure returns the shared EMPTY instance rather than a fresh list.
            return if (result.isSuccess) result.getOrThrow()!! else EMPTY
        }
    }

    constructor(codeList: List<String>) : this() {
        clear()
        addAll(codeList)
    }

    /**
     * JvmName avoids a JVM signature clash with the inherited remove(int) that removeAt compiles
     * to.
     */
    @JvmName("removeByIndex")
    fun remove(index: Int): String {
        return removeAt(index)
    }
}
