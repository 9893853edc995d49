/*
 * Holds the rule 94 settings as mutable fields with defaults (10 seconds, factor 0.90), plus one
 * CachedRuleList kept in the companion object.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule94

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule94ForkAutoSwapBill : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var only_once = false

    var seconds_limit: Long = 10

    var shorter_factor: Double = 0.90

    companion object {
        /**
         * Created once, from the key "rule94" and this class, and shared by every instance.
         */
        val cachedlist: CachedRuleList<Rule94ForkAutoSwapBill> =
            CachedRuleList("rule94", Rule94ForkAutoSwapBill::class.java)
    }
}
