/*
 * Describes a zone rule: while a vehicle is inside area, its lift height is held between heightMin
 * and heightMax. The rule also carries a tolerance (miss) and a lift timeout in seconds. Instances
 * are shared through cachedlist under the key "rule110".
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 规则110：区域指定顶升高度（m）
 *
 * 车当前位置在 area 内时，顶升高度限制在 heightMin~heightMax 之间。
 */
class Rule110ForkHeightZone : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var name: String? = "unnamed"
    /**
     * A new instance is enabled unless its data sets this to false.
     */
    var enabled: Boolean = true

    /**
     * 区域规则 [m]
     */
    var area: Rect2D = Rect2D.emptyRect2D

    /**
     * 叉子限制高度下限 [m]
     */
    var heightMin: Double = 0.0

    /**
     * 叉子限制高度上限 [m]
     */
    var heightMax: Double = 10.0

    /**
     * 误差 [m]
     */
    var miss: Double = 0.15

    /**
     * 顶升超时 [s]
     */
    var lift_timeout_s: Long = 30

    companion object {
        val cachedlist = CachedRuleList("rule110", Rule110ForkHeightZone::class.java)
    }
}
