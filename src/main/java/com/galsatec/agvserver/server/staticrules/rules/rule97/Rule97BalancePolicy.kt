/*
 * Holds the weighted business groups for rule97 and turns them into each key's expected share of
 * the total weight. Groups that share a key have their weights added together.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule97

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule97BalancePolicy : IHavingRuleinfo {
    companion object {
        val cachedlist = CachedRuleList("rule97", Rule97BalancePolicy::class.java)
    }

    override var ruleinfo: MapRules? = null

    var items: List<BizGroup> = emptyList()

    /**
     * Example: weights A=1, B=3, A=2 give A=0.5 and B=0.5. A zero total gives each key
     * 1/items.size, where duplicate keys still count in items.size. Empty items return an empty
     * map.
     */
    fun getExpectedMap(): Map<String, Double> {
        val result = mutableMapOf<String, Double>()
        var totalWeight = 0.0
        items.forEach {
            result[it.key] = (result[it.key] ?: 0.0) + it.weight
            totalWeight += it.weight
        }
        // Normalize the summed weights; fall back to an even share when the total is not positive
        result.forEach { (k, v) ->
            if (totalWeight > 0) {
                result[k] = v / totalWeight
            } else {
                result[k] = 1.0 / items.size
            }
        }
        return result
    }

    fun getGoalGroups(): List<BizGroup> {
        return items
    }
}
