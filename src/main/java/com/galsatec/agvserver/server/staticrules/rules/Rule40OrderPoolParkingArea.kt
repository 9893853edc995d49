/*
 * Holds the configuration for rule "rule40": a list of parking areas, each tying order pool
 * numbers to a rectangle and a priority. The companion registers a CachedRuleList for this class
 * under the key "rule40". main builds a sample configuration and prints it as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

class Rule40OrderPoolParkingArea : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var arealist: List<ParkingArea> = emptyList()

    /**
     * Every parameter has a default, so Kotlin also generates a no-argument constructor.
     */
    data class ParkingArea(
            var name: String = "泊车区",
            var poollist: List<Int> = emptyList(),
            var area: Rect2D = Rect2D.emptyRect2D,
            var priority: Int = 1
    ) {
        // Result comes straight from Rect2D.covers on this area's rectangle.
        fun convers(x: Double, y: Double) = area.covers(x, y)
    }

    companion object {
        val cachedlist = CachedRuleList("rule40", Rule40OrderPoolParkingArea::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            val rule = Rule40OrderPoolParkingArea().apply {
                // In this sample, the first area (x 100 to 105.999) overlaps the second (x 102 to
                // 117.999), and pool 105 is in both. The third area starts at x 118, just after
                // 117.999.
                arealist = listOf(
                    ParkingArea(
                            name        =   "LD01泊车区",
                            poollist    =   listOf(105),
                            area        =   Rect2D().apply { x0 = 100.0; x1 = 105.999; y0 = 100.0; y1 = 118.335 },
                            priority    =   101
                    ),

                    ParkingArea(
                            name        =   "一期泊车区",
                            poollist    =   listOf(3, 105, 106),         //2号订单池不在区内
                            area        =   Rect2D().apply { x0 = 102.0; x1 = 117.999; y0 = 100.0; y1 = 118.335 },
                            priority    =   102
                    ),

                    ParkingArea(
                            name        =   "二期泊车区",
                            poollist    =   listOf(205, 206, 213),
                            area        =   Rect2D().apply { x0 = 118.0; x1 = 136.999; y0 = 100.0; y1 = 118.335 },
                            priority    =   201
                    )
                )
            }
            println(GsonLib.toJson(rule))
        }
    }
}
