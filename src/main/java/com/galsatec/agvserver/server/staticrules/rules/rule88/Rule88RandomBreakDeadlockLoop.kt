/*
 * Holds optional rule info, null until assigned, and an enabled flag that starts true; the
 * companion object shares one CachedRuleList built from "rule88" and this class.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule88

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule88RandomBreakDeadlockLoop : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var enabled = true

    companion object {
        val cachelist = CachedRuleList("rule88", Rule88RandomBreakDeadlockLoop::class.java)
    }
}
