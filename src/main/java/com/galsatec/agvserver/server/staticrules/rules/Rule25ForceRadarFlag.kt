/*
 * Maps a pair of start and goal areas to radar settings, so a trip from one area to another can
 * look up which radar flag and mode apply, with rule instances reached through the shared
 * cachedlist under "rule24"'s counterpart key "rule25".
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule25ForceRadarFlag : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var items = ArrayList<GoalInfo>()

    class GoalInfo{
        var name : String? = null
        var from = Rect2D.emptyRect2D
        var goal = Rect2D.emptyRect2D
        var radarflag = true
        // INVALID_MODE is the default until a mode is configured.
        var radarmode = AgvRadarMode.INVALID_MODE
    }

    // First item whose start area covers (x0, y0) and whose goal area covers (x1, y1)
    fun matches(x0: Double, y0: Double, x1: Double, y1: Double): GoalInfo? {
        // Item order sets precedence, and the result is null when no item covers both points.
        return items.find { it.from.covers(x0, y0) && it.goal.covers(x1, y1) }
    }

    companion object {
        val cachedlist = CachedRuleList("rule25", Rule25ForceRadarFlag::class.java)
    }
}
