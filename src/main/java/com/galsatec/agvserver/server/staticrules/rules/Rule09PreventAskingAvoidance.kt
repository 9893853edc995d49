/*
 * Describes a static rule as a list of RuleDetail entries, each pairing a position rectangle with
 * a goal rectangle that points are tested against through Rect2D.covers. The class is shaped for
 * JSON, as main shows by building one sample entry and printing the serialized rule. The companion
 * holds a CachedRuleList created with the key rule09 and this class.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

class Rule09PreventAskingAvoidance : IHavingRuleinfo {
    /**
     * Part of the IHavingRuleinfo contract; stays null until something assigns it.
     */
    override var ruleinfo: MapRules? = null

    var items: ArrayList<RuleDetail> = ArrayList()

    class RuleDetail {
        var name: String? = "LD02"
        var pos: Rect2D = Rect2D.emptyRect2D
        var goal: Rect2D = Rect2D.emptyRect2D

        // Tests only the goal rectangle; position is tested separately by isPositionMatches, so a
        // caller wanting both must combine the two results.
        fun isGoalMatches(x: Double, y: Double): Boolean {
            return goal.covers(x, y)
        }

        fun isPositionMatches(x: Double, y: Double): Boolean {
            return pos.covers(x, y)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val rule = Rule09PreventAskingAvoidance()
            val detail = RuleDetail()
            detail.name = "前往IBOX01"
            // A fresh Rect2D is assigned before setting corners, so the sample edits its own
            // object rather than the default emptyRect2D.
            detail.pos = Rect2D()
            detail.pos.x0 = 102.52000000000001
            detail.pos.x1 = 105.33999999999999
            detail.pos.y0 = 118.235
            detail.pos.y1 = 120.785
            detail.goal = Rect2D()
            detail.goal.x0 = 108.619
            detail.goal.x1 = 108.81899999999999
            detail.goal.y0 = 120.58500000000001
            detail.goal.y1 = 120.785
            rule.items.add(detail)

            val lst = listOf(
                rule
            )
            for (x in lst) {
                val json = GsonLib.toJson(x)
                println(json)
            }
        }

        /**
         * Lives in the companion, so a single instance is shared by every
         * Rule09PreventAskingAvoidance.
         */
        val cachedlist = CachedRuleList("rule09", Rule09PreventAskingAvoidance::class.java)
    }
}
