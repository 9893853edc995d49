/*
 * Accumulates timing statistics per tag in one process-wide table. log times a block with
 * Helpers.nanos and inc records a cost measured elsewhere; both add to the Entry for that tag, and
 * print dumps all entries sorted by tag name.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension.format

object CostLogger {

    data class Entry(
        val tag: CostTags,
        var times: Int = 0,
        var totalcost: Long = 0,
        var max: Long = 0,
    ) {

        fun inc(cost: Long) {
            times++
            totalcost += cost
            max = Math.max(max, cost)
        }

        override fun toString(): String {
            // Costs are divided by 1e6 before printing: a totalcost of 3000000 over 2 times shows
            // totalcost 3.000000 and agv 1.500000.
            return "Entry(tag='${tag.name.padEnd(28)}', times=${times.toString().padStart(12)}, totalcost=${
                (totalcost / 1e6).format(6).padStart(18)
            }, max=${(max / 1e6).format(6).padStart(16)}, agv=${if (times > 0) (totalcost / 1e6 / times).format(6).padStart(16) else 0.0})"
        }
    }

    /**
     * Indexed by ordinal, so each tag maps to exactly one Entry.
     */
    private var items = CostTags.values()
        .map { Entry(it) }
        .toTypedArray()

    fun log(tag: CostTags, action: () -> Unit) {
        val entry = getentry(tag)
        val t0 = Helpers.nanos()
        action()
        entry.inc(Helpers.nanos() - t0)
    }

    fun inc(tag: CostTags, cost: Long) {
        val entry = getentry(tag)
        entry.inc(cost)
    }

    private fun getentry(tag: CostTags): Entry {
        return items[tag.ordinal]
    }

    fun print() {
        items
            .sortedBy { it.tag.name }
            .forEach { println(it) }
    }

    fun nanos(): Long = System.nanoTime()
}
