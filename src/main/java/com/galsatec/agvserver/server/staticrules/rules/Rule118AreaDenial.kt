/*
 * Looks up area-denial rules for a scene, loaded per scene through the shared cached list. Both
 * lookups walk the scene's rules in list order, skip rules whose enabled flag is false, and return
 * the first match. `find` matches by zone id and `hit` matches by point containment.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 区域禁入策略清单
 *
 * 描述了 zoneid → 一块或多块矩形区域的反向查找表。
 */
class Rule118AreaDenial : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var name: String? = null

    var enabled: Boolean = true

    /** 默认 TTL 秒数 */
    var defaultTtlSeconds: Long = 600L

    var zones: List<ZoneItem> = emptyList()

    class ZoneItem {
        var zoneid: String = ""
        var remark: String? = null
        var area: List<Rect2D> = emptyList()
    }

    companion object {
        val cachedlist = CachedRuleList("rule118", Rule118AreaDenial::class.java)

        /**
         * 在给定 scene 的禁区清单里，查找指定 zoneid 是否被标"禁入"。
         * @return Pair(rule, zoneItem) 命中 / null 未命中
         */
        fun find(sceneid: Long, zoneid: String): Pair<Rule118AreaDenial, ZoneItem>? {
            // The zoneid comparison is exact: it is not trimmed and is case-sensitive. A
            // duplicated zoneid resolves to the first enabled rule, then to the first zone inside
            // that rule.
            return cachedlist.bysceneid(sceneid).firstNotNullOfOrNull { rule ->
                if (!rule.enabled) null
                else rule.zones.firstOrNull { it.zoneid == zoneid }?.let { rule to it }
            }
        }

        /**
         * 主点 (x, y) 落在某 rule.enabled 中某条 zone 的某矩形 → 命中。
         */
        fun hit(sceneid: Long, x: Double, y: Double): ZoneItem? {
            // A zone with an empty area list never matches.
            return cachedlist.bysceneid(sceneid).firstNotNullOfOrNull { rule ->
                if (!rule.enabled) null
                else rule.zones.firstOrNull { z -> z.area.any { it.covers(x, y) } }
            }
        }
    }
}
