/*
 * Holds the on/off switch for rule92, with a companion CachedRuleList keyed "rule92" for this
 * class.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 是否忽略后库服务的失败
 * */
class Rule92IgnoreWmsFailure : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    /**
     * Defaults to true, so failures are ignored unless this is set to false.
     */
    var enabled: Boolean = true

    companion object {
        val cachedlist = CachedRuleList<Rule92IgnoreWmsFailure>("rule92", Rule92IgnoreWmsFailure::class.java)
    }
}
