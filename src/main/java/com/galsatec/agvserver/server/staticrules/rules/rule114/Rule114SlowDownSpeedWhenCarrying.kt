/*
 * Holds one rule114 entry from the per-scene rule cache: which robot models and task codes it
 * targets, and the speed delta and bounds the service applies.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule114

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule114SlowDownSpeedWhenCarrying : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var models: List<Int> = listOf()

    var tasks: List<String> = listOf()

    var delta: Double = 0.0

    var minspeed: Double = 0.1

    var maxspeed: Double = 1.0

    companion object {
        val cachelist = CachedRuleList("rule114", Rule114SlowDownSpeedWhenCarrying::class.java)
    }
}
