/*
 * Assigns a putting priority to each area. mapPointPriority reads the scene's rules from
 * cachedlist.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 送件时，不同区域有不同的优先级
 */
class Rule112InsidePuttingPriority : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var name: String? = null
    var priority: Double = 0.0

    var area: Rect2D = Rect2D.emptyRect2D

    companion object {
        val cachedlist = CachedRuleList("rule112", Rule112InsidePuttingPriority::class.java)

        /**
         * 取第一个覆盖 (x, y) 的区域的优先级；没有命中的区域时为 1.0
         */
        fun mapPointPriority(sceneId: Long, x: Double, y: Double): Double {
            val rules = cachedlist.bysceneid(sceneId)
            // List order settles overlaps: if rules with priority 2.0 and then 0.5 both cover (x,
            // y), the result is 2.0. No match, or no rules, gives 1.0 rather than the field
            // default 0.0.
            val ret = rules.firstOrNull {
                it.area.covers(x, y)
            }?.priority
            return ret ?: 1.0
        }
    }
}
