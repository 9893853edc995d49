/*
 * Holds settings for adjusting the angle at working points inside the listed areas. It has no
 * logic of its own, and instances are kept in cachedlist under the key rule79.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 在指定区域内的作业点进行角度调整
 * `request:{"focus":[],"ruletype":79,"sceneid":1,"ruleinfo":{"enabled":true,"areas":[{"start":{"x":0,"y":0},"end":{"x":0,"y":0},"angle":0}],"min_angle_miss":2,"max_angle_miss":45,"max_allow_miss":5}}`
 */
class Rule79AdjustAngleAtWorkingPoint : IHavingRuleinfo {

    companion object {
        val cachedlist = CachedRuleList<Rule79AdjustAngleAtWorkingPoint>("rule79", Rule79AdjustAngleAtWorkingPoint::class.java)
    }

    override var ruleinfo: MapRules? = null

    var enabled: Boolean = false

    var areas: List<Rect2D> = emptyList()

    /**
     * Nothing here keeps the minimum below the maximum; the example request sets 2 and 45.
     */
    var min_angle_miss: Double = 1.0

    var max_angle_miss: Double = 45.0

    var max_allow_miss: Double = 5.0
}
