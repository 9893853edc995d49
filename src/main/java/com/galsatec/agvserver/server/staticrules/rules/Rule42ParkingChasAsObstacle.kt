/*
 * Holds a single switch, on by default, for treating parking points as narrow static obstacles.
 * Its companion's cachedlist is keyed by "rule42" together with this class.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule42ParkingChasAsObstacle : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    //  停车点background字段有空透格, 视为静态窄障碍
    var enabled = true

    companion object {
        val cachedlist = CachedRuleList("rule42", Rule42ParkingChasAsObstacle::class.java)
    }
}
