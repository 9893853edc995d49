/*
 * Configuration for rule120: a list of items, each pairing a 2D area and a height band with a
 * profile number that the service writes into matching box commands.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule120

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rules.Rect2D

class Rule120ProfileNoWhenCellHigh : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var items: List<RuleItem> = emptyList()

    class RuleItem {
        var name: String? = null
        var area: Rect2D = Rect2D.emptyRect2D
        // h0 and h1 are the inclusive lower and upper height bounds compared against the shelf z
        // coordinate.
        var h0: Double = 0.0
        var h1: Double = 0.0
        var profile: Int = 0
    }

    companion object {
        val cachedlist = CachedRuleList("rule120", Rule120ProfileNoWhenCellHigh::class.java)
    }
}
