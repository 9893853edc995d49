/*
 * Holds a per-scene rule51 flag that is loaded through a CachedRuleList. enabled(sceneid) returns
 * true as soon as any rule cached for that scene has disabled set to true.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule51DisableReselectTarget:IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var disabled:Boolean=false

    companion object{
        val cachedlist = CachedRuleList("rule51",Rule51DisableReselectTarget::class.java)
        fun enabled(sceneid: Long): Boolean {
            return cachedlist.bysceneid(sceneid).any { it.disabled }
        }
    }
}
