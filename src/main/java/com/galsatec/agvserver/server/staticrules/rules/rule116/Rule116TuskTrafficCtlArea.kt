/*
 * Describes rule116 traffic-control areas and looks them up per scene in the cached rule list. hit
 * finds the first named area that covers a point, but only among rules with a non-blank applyUrl.
 * findArea finds an area by its name and ignores applyUrl. Both return the rule paired with its
 * area item, or null when nothing matches.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule116

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rules.Rect2D

class Rule116TuskTrafficCtlArea : IHavingRuleinfo{
    companion object {
        val cachedlist = CachedRuleList("rule116", Rule116TuskTrafficCtlArea::class.java)
        /**
         * Rules and items are scanned in cache order and the first covering item wins, so
         * overlapping areas resolve to the earliest listed.
         */
        fun hit(sceneid: Long, x: Double, y: Double): Pair<Rule116TuskTrafficCtlArea, AreaItem>? {
            cachedlist.bysceneid(sceneid).forEach {
                if (it.applyUrl == null || it.applyUrl!!.isNullOrBlank()) {
                    // apply url を指定しないと有効になりません
                    return@forEach
                }
                it.items.forEach { item ->
                    if (item.name.isNullOrBlank()) {
                        return@forEach
                    }
                    if (item.area.covers(x, y)) {
                        return Pair(it, item)
                    }
                }
            }
            return null
        }
        /**
         * The name comparison is exact and case-sensitive, and items with a null name never match.
         */
        fun findArea(sceneid: Long, areaName: String): Pair<Rule116TuskTrafficCtlArea, AreaItem>? {
            cachedlist.bysceneid(sceneid).forEach { cache->
                cache.items.forEach { item ->
                    if (item.name == areaName) {
                        return Pair(cache, item)
                    }
                }
            }
            return null
        }
    }
    override var ruleinfo: MapRules? = null

    var applyUrl: String? = null

    var user: String? = "rcs-client"

    var items:List<AreaItem> = listOf()
    /**
     *
     * {
     *   "name": "CtlArea_1",
     *   "area": {
     *     "top": -5.549,
     *     "bottom": -18.3,
     *     "left": 1.8,
     *     "right": -5.65
     *   }
     * }
     */
    class AreaItem
    {
        var name: String? = null
        var area: Rect2D = Rect2D.emptyRect2D
    }
}
