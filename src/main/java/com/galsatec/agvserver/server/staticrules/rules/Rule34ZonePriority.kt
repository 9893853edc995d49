/*
 * Keeps a list of named zones and turns a point into a priority number for each zone. A point
 * outside a zone gets DEFAULT_ZONE_PRIORITY. Inside a zone, the item returns its fixed priority,
 * or the rounded distance to its reference point when one is set. main prints a two-zone sample as
 * JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import kotlin.math.roundToInt

class Rule34ZonePriority : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
        get() = field

    /**
     * Order is kept, but nothing here chooses between overlapping zones.
     */
    var items : MutableList<ZoneItem> = ArrayList()

    // zone的优先级；设置了参考点(xref, yref)时，优先使用到参考点的距离
    data class ZoneItem(
        var name : String = "?",
        var zone : Rect2D = Rect2D.emptyRect2D,
        var priority : Int = DEFAULT_ZONE_PRIORITY,
        var xref : Double = 0.0,
        var yref : Double = 0.0
    ) {
        fun isZoneMatches(x: Double, y: Double) : Boolean
        {
            return zone.covers(x, y)
        }

        // For example, point (100.0, 120.0) in LD01 gives 100 with no reference; with reference
        // (100.0, 124.0) the distance is 4.0, so it gives 4.
        fun of(x:Double, y:Double) : Int
        {
            if (zone.covers(x, y).not()) return DEFAULT_ZONE_PRIORITY
            // A reference of exactly (0, 0) counts as unset, so the fixed priority is used.
            if (xref == 0.0 && yref == 0.0) return priority
            return PointHelper.getPoint2PointDistance(x, y,
                xref, yref).roundToInt()
        }
    }

    companion object {
        /**
         * 900 is both the result outside a zone and the default priority of a new item.
         */
        val DEFAULT_ZONE_PRIORITY = 900

        val cachedlist = CachedRuleList("rule34", Rule34ZonePriority::class.java)

        /**
         * Builds LD01 with priority 100 and LD02 with priority 200, both without a reference
         * point.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val item = Rule34ZonePriority()
            var sub = item.items

            sub.add(
                ZoneItem( "LD01",
                Rect2D().apply { x0 = 99.9; y0 = 119.570; x1 = 100.1; y1 = 124.637 }, 100)
            )
            sub.add(
                ZoneItem("LD02",
                Rect2D().apply { x0 = 101.221; y0 = 120.58500000000001; x1 = 103.83300000000001; y1 = 120.785 }, 200)
            )

            val json: String = GsonLib.toJson(item)
            println(json)

        }
    }
}
