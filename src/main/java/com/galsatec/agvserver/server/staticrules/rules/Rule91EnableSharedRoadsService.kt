/*
 * Holds the on/off switch for rule91, with a companion CachedRuleList keyed "rule91" for this
 * class.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 共享路段服务是否启用
 * */
class Rule91EnableSharedRoadsService : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    /**
     * Defaults to true, so the service stays on when no value is set.
     */
    var enabled: Boolean = true

    companion object {
        val cachedlist =
            CachedRuleList<Rule91EnableSharedRoadsService>("rule91", Rule91EnableSharedRoadsService::class.java)
    }

}
