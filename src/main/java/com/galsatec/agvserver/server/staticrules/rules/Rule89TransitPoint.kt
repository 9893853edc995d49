/*
 * Describes a transit rule as a from rectangle, a goal rectangle and one or two landmark names to
 * pass through. isFromMatches and isGoalMatches test a point against from or goal by delegating to
 * Rect2D.covers. onlyFirstTransit chooses whether only firstcell or both cells apply. The
 * companion holds a CachedRuleList keyed "rule89" and a main that builds a sample rule and prints
 * two goal checks.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule89TransitPoint : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var name: String? = "?"
    var from = Rect2D.emptyRect2D
    var goal = Rect2D.emptyRect2D

    /**
     * 中转的地标名（第一次经过）
     * */
    var firstcell: String = "?"

    /**
     * 中转的地标名（第二次经过）
     * */
    var secondcell: String = "?"

    /**
     * 是否只经过第一个中转点
     * true,代表只经过第一个中转点
     * false,都走两个中转点
     * */
    var onlyFirstTransit: Boolean = false

    fun isFromMatches(x: Double, y: Double): Boolean {
        return from.covers(x, y)
    }

    fun isGoalMatches(x: Double, y: Double): Boolean {
        return goal.covers(x, y)
    }

    /**
     * Lists every field except ruleinfo.
     */
    override fun toString(): String {
        return "Rule89TransitPoint(name=${name}, from=${from}, goal=${goal}, firstcell=${firstcell}, secondcell=${secondcell}, onlyFirstTransit=${onlyFirstTransit})"
    }

    companion object {
        var cachedlist = CachedRuleList(
            "rule89", Rule89TransitPoint::class.java
        )

        @JvmStatic
        fun main(args: Array<String>) {
            val rule = Rule89TransitPoint()
            rule.name = "LD02"
            rule.from = Rect2D().also {
                it.x0 = 122.0
                it.y0 = 102.0
                it.x1 = 123.0
                it.y1 = 102.7
            }
            rule.goal = Rect2D().also {
                it.x0 = 117.0
                it.y0 = 103.0
                it.x1 = 119.0
                it.y1 = 105.0
            }
            // The point (122.086, 102.675) lies inside the from bounds, 122 to 123 by 102 to
            // 102.7. It lies outside the goal bounds, 117 to 119 by 103 to 105.
            var ismatch = rule.isGoalMatches(122.086, 102.675)
            println(ismatch)
            // The point (118.622, 104.318) lies within the goal bounds on both axes.
            ismatch = rule.isGoalMatches(118.622, 104.318)
            println(ismatch)
        }
    }
}
