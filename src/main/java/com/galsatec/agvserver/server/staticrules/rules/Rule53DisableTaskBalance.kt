/*
 * Holds a per-scene rule53 flag that is read through a CachedRuleList. disabled(sceneid) is true
 * when any cached rule for the scene has disabled set, and false for a scene with no cached rules.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule53DisableTaskBalance:IHavingRuleinfo {
    override var ruleinfo: MapRules?=null
    var disabled:Boolean=false

    companion object{
        val cachedlist = CachedRuleList("rule53",Rule53DisableTaskBalance::class.java)
        fun disabled(sceneid: Long): Boolean = cachedlist.bysceneid(sceneid).any{ it.disabled }
    }
}
