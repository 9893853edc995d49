/*
 * Holds one configuration record of rule 73: WMS connection settings, numbered rectangular road
 * areas and a list of pre-call areas. The companion's hit looks up the cached records for a scene
 * and returns, as a RoadInfo, the first record that has WMS settings and a road covering the given
 * point, or null if none does.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule73MobileShelvingRoadList : IHavingRuleinfo {
    companion object {
        val cachedlist = CachedRuleList("rule73", Rule73MobileShelvingRoadList::class.java)
        /**
         * Records are tried in cache order and roads in list order, so the first match wins; e.g.
         * if roads 4 and 5 both cover (2, 3), roadno is 4.
         */
        fun hit(sceneid: Long, x: Double, y: Double): RoadInfo? =
            cachedlist
                .bysceneid(sceneid)
                .firstNotNullOfOrNull { rule ->
                    val wms = rule.wms ?: return@firstNotNullOfOrNull null
                    val road = rule.roadlist.firstOrNull { road -> road.area.covers(x, y) }
                        ?: return@firstNotNullOfOrNull null
                    RoadInfo(rule, wms, road.roadno)
                }
    }

    override var ruleinfo: MapRules? = null
    data class RoadInfo(
        val rule: Rule73MobileShelvingRoadList,
        var wms: WmsInfo? = null,
        var roadno: Int = 0,
    )

    class RoadItem {
        var roadno: Int = 0
        var area: Rect2D = Rect2D.emptyRect2D
    }

    class WmsInfo {
        var wmshost: String? = null
        var wmsport: Int = 0
        var wmsapi: String? = null
        var closeshelfapi: String? = null
        var usingcloseapi: Boolean = false
        var post2close: Boolean = true
        var regionid: Int = 0
    }

    var wms: WmsInfo? = null
    var roadlist: List<RoadItem> = emptyList()

    var preCallAreaList: List<Rect2D> = emptyList()
}
