/*
 * Holds settings for one map rule: a label, a rectangular area that starts empty, a search
 * distance in meters and a minimum retry interval in seconds, with instances cached under the key
 * rule100.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule100

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rules.Rect2D

class Rule100ForceAvoidTurning : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var name: String?="强制友车避让当前旋转车"
    var area= Rect2D.emptyRect2D
    var max_search_meters=5.0
    var min_retry_seconds=1L

    companion object {
        val cachedRules = CachedRuleList<Rule100ForceAvoidTurning>("rule100",Rule100ForceAvoidTurning::class.java)
    }
}
