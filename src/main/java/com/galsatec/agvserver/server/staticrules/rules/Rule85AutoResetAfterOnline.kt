/*
 * Holds the settings for rule85 as a list of RuleItem entries. Each entry pairs robot ids with an
 * area and a retry interval in seconds. The companion CachedRuleList is keyed "rule85".
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 机器人上线后自动重置
 * */
class Rule85AutoResetAfterOnline : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    /**
     * Starts empty, so no robot is covered until items are set.
     */
    var rulelist: List<RuleItem> = emptyList()

    companion object {
        val cachelist = CachedRuleList<Rule85AutoResetAfterOnline>(
            "rule85", Rule85AutoResetAfterOnline::class.java
        )
    }

    /**
     * Every field has a default, so an item can be built with no arguments: no robots, the empty
     * rectangle and 60 seconds.
     */
    data class RuleItem(
        var robots: List<Long> = emptyList(), // 需要延迟恢复的agvid
        var area: Rect2D = Rect2D.emptyRect2D, // 进出区域
        var retry_interval_seconds: Long = 60 // 重试间隔
    )
}
