/*
 * Carries one on/off flag for a map rule, true unless set otherwise, alongside its rule info, with
 * instances cached under the key rule96 by the companion list.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule96EnableDistancePriority: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var enabled= true

    companion object {
        val cachedlist = CachedRuleList<Rule96EnableDistancePriority>("rule96",Rule96EnableDistancePriority::class.java)
    }
}
