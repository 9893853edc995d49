/*
 * Stores per-scene rules that restrict a from→to path segment according to the task's goal
 * position, and includes a sample builder that prints the rule format as JSON. Each RuleItem pairs
 * one segment with rectangles of allowed and denied goals, and isGoalDenied tells whether a goal
 * coordinate may use that segment. Rule sets for this rule are reached through the shared
 * cachedlist under the key rule36.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/*
按任务终点限制路段：from→to 路段只对 allowgoals 内的终点开放，对 deniedgoals 内的终点禁止。
*/
class Rule36PathDisabledByGoals: IHavingRuleinfo {
    data class RuleItem(var name:String="rule36.item",
                        var allowgoals:List<Rect2D> = mutableListOf(),
                        var deniedgoals:List<Rect2D> = mutableListOf(),
                        var from: Point2D = Point2D.emptyPoint2D,
                        var to: Point2D = Point2D.emptyPoint2D
    ) {
        /**
         * The allow list is checked first. When it is non-empty, a goal outside every allow
         * rectangle is denied even if deniedgoals is empty. When both lists are empty, nothing is
         * denied. Example: allowgoals holds one rectangle and the goal lies outside it, so the
         * method returns true without looking at deniedgoals.
         */
        fun isGoalDenied(x:Double,y:Double): Boolean {
            if(allowgoals.isNotEmpty() && allowgoals.none {it.covers(x,y)} ) return true
            if(deniedgoals.isNotEmpty() && deniedgoals.any {it.covers(x,y) } ) return true
            return false
        }
    }

    override var ruleinfo: MapRules?=null
    var items:MutableList<RuleItem> = mutableListOf()

    companion object {
        val cachedlist = CachedRuleList("rule36",Rule36PathDisabledByGoals::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            val rule = Rule36PathDisabledByGoals()
            // The second positional argument is allowgoals, so this item leaves deniedgoals empty.
            val rule1 = RuleItem("IBOX01出口 to LD02/IBOX01",
                mutableListOf(Rect2D().apply {
                        x0 = 101.221
                        x1 = 103.011
                        y0 = 120.58500000000001
                        y1 = 120.785
                    },
                    Rect2D().apply {
                        x0 = 108.619
                        x1 = 108.81899999999999
                        y0 = 120.58500000000001
                        y1 = 120.785
                    }
                ),
                from =    Point2D().apply {
                    x = 111.79
                    y = 119.47
                },
                to =    Point2D().apply {
                    x = 111.29
                    y = 119.47
                },
            )
            rule.items.add(rule1)

            val rule2 = RuleItem("IBOX02入口 to IBOX02",
                allowgoals =  mutableListOf(Rect2D().apply {
                    x0 = 120.566
                    x1 = 120.76599999999999
                    y0 = 120.58500000000001
                    y1 = 120.785
                }),
                from= Point2D().apply {
                    x = 114.41
                    y = 118.335
                },
                to = Point2D().apply {
                    x = 114.41
                    y = 118.835
                },
            )
            rule.items.add(rule2)

            // Serialises the two-item rule set with GsonLib and prints it; nothing is stored.
            println(GsonLib.toJson(rule))
        }
    }
}
