/*
 * Keeps, per MemTags constant, the latest object count and its peak in one shared table, which
 * print dumps sorted by tag name.
 */
package com.galsatec.agvserver.server.rcs.realsta

import kotlin.math.max

object MemoryLogger {
    data class Entry(
        val tag: MemTags,
        var size: Int = 0,
        var max: Int = 0
    ) {
        /**
         * For example, set(5) then set(3) leaves size=3 and max=5.
         */
        fun set(objectcount: Int) {
            this.size = objectcount
            this.max = max(max, objectcount)
        }
    }

    /**
     * Each entry sits at its tag's ordinal, which getentry relies on.
     */
    private val items = MemTags.values().map { Entry(it) }.toTypedArray()

    fun set(
        tag: MemTags,
        objectcount: Int,

        ) {
        getentry(tag).set(objectcount)
    }

    private fun getentry(tag: MemTags): Entry {
        return items[tag.ordinal]
    }

    fun print() {
        items.sortedBy { it.tag.name }.forEach {
            println("$it")
        }
    }
}
