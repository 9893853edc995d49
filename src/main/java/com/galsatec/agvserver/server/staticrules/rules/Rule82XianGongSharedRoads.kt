/*
 * Describes shared roads of the stereo warehouse, where each item ties a road name and a prefix to
 * an area and a shared flag. The rules are cached in cachelist under the key rule82.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 立体库共享巷道
 * `request:{"ruletype":82,"sceneid":1,"ruleinfo":{"items":[{"road":"3-排","prefix":"SMARTLOOP","area":{"start":{"x":3.939298868179321,"y":32.75474166870117},"end":{"x":16.145401000976562,"y":39.05180358886719},"angle":22},"shared":true}]}}`
 */
class Rule82XianGongSharedRoads : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var items: List<SharedRoad> = emptyList()

    /**
     * As a data class, equality and hashing use all four properties, and road may be null.
     */
    data class SharedRoad(
            var road: String? = null,
            var prefix: String? = "SMARTLOOP",
            var area: Rect2D = Rect2D.emptyRect2D,
            var shared: Boolean = true
    )

    companion object {
        val cachelist = CachedRuleList<Rule82XianGongSharedRoads>("rule82", Rule82XianGongSharedRoads::class.java)
    }
}
