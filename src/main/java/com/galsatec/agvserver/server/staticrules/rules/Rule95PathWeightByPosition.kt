/*
 * Carries one numeric weight setting for a map rule, alongside its rule info, with every instance
 * cached under the key rule95 by the companion list.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule95PathWeightByPosition: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var weight= 5.0

    companion object {
        val cachedlist = CachedRuleList<Rule95PathWeightByPosition>("rule95",Rule95PathWeightByPosition::class.java)
    }
}
