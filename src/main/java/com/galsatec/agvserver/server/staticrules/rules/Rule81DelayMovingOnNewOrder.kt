/*
 * Pairs areas with a delay in seconds before moving after a new order. The class only holds the
 * items, which are cached in cachelist under the key rule81.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 收到新任务后，在指定区域内延迟N秒再开始移动
 * `request:{"ruletype":81,"sceneid":1,"ruleinfo":{"items":[{"area":{"start":{"x":3.939298868179321,"y":32.75474166870117},"end":{"x":16.145401000976562,"y":39.05180358886719},"angle":22},"seconds":10}]}}`
 */
class Rule81DelayMovingOnNewOrder : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var items: List<RuleItem> = emptyList()

    class RuleItem {
        // The 10 second default matches the example request, and area defaults to
        // Rect2D.emptyRect2D.
        var seconds: Long = 10
        var area: Rect2D = Rect2D.emptyRect2D
    }

    companion object {
        val cachelist = CachedRuleList<Rule81DelayMovingOnNewOrder>("rule81", Rule81DelayMovingOnNewOrder::class.java)
    }
}
