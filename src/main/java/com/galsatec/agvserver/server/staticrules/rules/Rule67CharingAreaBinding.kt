/*
 * Holds rule67 items, each naming a list of rectangular areas and a list of integer robot ids,
 * loaded per scene through `CachedRuleList`. No matching logic is in this class.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule67CharingAreaBinding : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var items: List<RuleItem> = emptyList()

    /**
     * Empty-list defaults let an item with no areas or robots be created without nulls.
     */
    data class RuleItem(
        var name: String? = null,
        var arealist: List<Rect2D> = emptyList(),
        var robotlist: List<Int> = emptyList())

    companion object{
        val cachedlist = CachedRuleList("rule67", Rule67CharingAreaBinding::class.java)
    }
}
