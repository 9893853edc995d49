/*
 * Describes one goal-blocking rule as three axis-aligned rectangles, from, goal and zone, each
 * tested on its own against a point through Rect2D.covers. The class can be loaded through a
 * cached rule list under the key "rule33", and main prints two sample rules as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

class Rule33GoalBlocking : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
        get() = field

    var name: String? = "?"
    /**
     * All three rectangles start as the same Rect2D.emptyRect2D reference, so assign a new Rect2D
     * rather than changing fields on the default.
     */
    var from = Rect2D.emptyRect2D
    var goal = Rect2D.emptyRect2D
    var zone = Rect2D.emptyRect2D

    /**
     * The three matchers are independent; this class never combines from, goal and zone, so the
     * caller decides how they apply together.
     */
    fun isFromMatches(x: Double, y: Double): Boolean {
        return this.from.covers(x, y)
    }

    fun isGoalMatches(x: Double, y: Double): Boolean {
        return this.goal.covers(x, y)
    }

    fun isZoneMatches(x: Double, y: Double): Boolean {
        return this.zone.covers(x, y)
    }

    companion object {
        val cachedlist = CachedRuleList("rule33", Rule33GoalBlocking::class.java)
        @JvmStatic
        fun main(args: Array<String>) {
            run {
                val item = Rule33GoalBlocking()
                item.name = "LD02"
                item.from = Rect2D().apply { x0 = 0.0; y0 = 0.0; x1 = 999.0; y1 = 119.57 }
                item.goal = Rect2D().apply { x0 = 101.221; y0 = 120.58500000000001; x1 = 103.011; y1 = 120.785 }
                item.zone = Rect2D().apply {
                    x0 = 101.221; y0 = 120.58500000000001
                    x1 = 103.83300000000001; y1 = 120.785
                }
                val json: String = GsonLib.toJson(item)
                println(json)
            }
            run {
                val item = Rule33GoalBlocking()
                item.name = "LD01"
                item.from = Rect2D().apply { x0 = 0.0; y0 = 0.0; x1 = 999.0; y1 = 119.57 }
                item.goal = Rect2D().apply { x0 = 99.9; y0 = 122.84700000000001; x1 = 100.1; y1 = 124.637 }
                // In LD01 the zone starts at y 119.57, the top edge of from, and contains the
                // whole goal strip from 122.847 to 124.637.
                item.zone = Rect2D().apply { x0 = 99.9; y0 = 119.57; x1 = 100.1; y1 = 124.637 }
                val json: String = GsonLib.toJson(item)
                println(json)
            }
        }
    }

}
