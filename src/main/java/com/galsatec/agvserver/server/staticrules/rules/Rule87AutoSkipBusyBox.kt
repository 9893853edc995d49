/*
 * Holds one on/off switch for rule87, with a companion CachedRuleList keyed "rule87" for this
 * class.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 是否自动跳过被占用的箱子
 * */
class Rule87AutoSkipBusyBox : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    /**
     * Defaults to true, so the rule is on unless set to false.
     */
    var enabled: Boolean = true

    companion object {
        val cachelist = CachedRuleList<Rule87AutoSkipBusyBox>(
            "rule87", Rule87AutoSkipBusyBox::class.java
        )
    }
}
