/*
 * Lists areas where automatic parking is not allowed, and hits checks a point against every cached
 * rule of a scene.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 禁止在指定区域内自动停靠
 * `request:{"focus":[],"ruletype":80,"sceneid":1,"ruleinfo":{"areas":[{"angle":22,"start":{"x":22,"y":22},"end":{"x":33,"y":33}}]}}`
 */
class Rule80DisableAutoParkingAtSpecialArea : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var areas: List<Rect2D> = emptyList()

    companion object {
        val cachedlist = CachedRuleList<Rule80DisableAutoParkingAtSpecialArea>("rule80", Rule80DisableAutoParkingAtSpecialArea::class.java)

        // Returns true as soon as one area of one rule covers the point; a scene with no rules, or
        // only empty area lists, gives false.
        fun hits(sceneid: Long, x: Double, y: Double): Boolean {
            return cachedlist.bysceneid(sceneid).any {
                it.areas.any { area -> area.covers(x, y) }
            }
        }
    }
}
