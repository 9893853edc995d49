/*
 * Holds rule data for rule104: each item pairs a 2D area and an inclusive height range h0..h1 with
 * X, Y and Z offsets, and the companion's cached list lets the service look rules up by scene id.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule104

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rules.Rect2D

class Rule104AdjustXYWhenCellHigh : IHavingRuleinfo {

    class RuleItem {
        var area: Rect2D = Rect2D.emptyRect2D
        /**
         * The item matches a target height Z only when h0 <= Z <= h1, with both ends included.
         */
        var h0: Double = 0.0
        var h1: Double = 0.0

        var deltax: Double = 0.0
        var deltay: Double = 0.0
        var deltaz: Double = 0.0
    }

    companion object {
        val cachedlist = CachedRuleList("rule104", Rule104AdjustXYWhenCellHigh::class.java)
    }

    override var ruleinfo: MapRules? = null

    var items: List<RuleItem> = emptyList()

}
