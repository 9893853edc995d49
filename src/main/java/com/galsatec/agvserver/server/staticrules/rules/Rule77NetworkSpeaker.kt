/*
 * Holds the settings for rule "rule77" as a list of items. Each item carries timing and filter
 * values, speaker settings and named rectangular areas, and can look up the area that covers a
 * point. The companion keeps one CachedRuleList built from the "rule77" key and this class.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule77NetworkSpeaker : IHavingRuleinfo {

    /**
     * A name paired with a rectangle, which starts as Rect2D.emptyRect2D until set.
     */
    data class AreaConfig(
        var name: String? = null,
        var area: Rect2D = Rect2D.emptyRect2D
    )

    data class RuleItem(
        var interval_seconds: Long = 10,
        var repeat_seconds: Long = 300,
        var of_is_error:Boolean=true,
        var na_is_error:Boolean=true,
        var filter_seconds: Long = 15,
        var filter_times: Int = 3,
        var speakers: List<SpeakerConfig> = emptyList(),
        var areas: List<AreaConfig> = emptyList()
    ) {
        // First configured area that covers the point, or null
        fun hit(x: Double, y: Double): AreaConfig? {
            // Areas are tried in list order, so where two overlap the earlier one wins; an empty
            // list always gives null.
            return areas.firstOrNull { it.area.covers(x, y) }
        }
    }

    data class SpeakerConfig(
        var url: String? = null,
        var vcn: String? = "xiaoyan",
        var speed: Int = 50,
        var volume: Int = 50,
        var rdn: String = "0",
        var rcn: String = "1",
        var reg: String = "1",
        var sync: Boolean = true,
        var queue: Boolean = true,
        var prompt: Boolean = false,
        var loop_times: Int = 0,
        var loop_gap: Int = 2
    )

    companion object {
        /**
         * Created once per class, not once per instance, so every Rule77NetworkSpeaker shares it.
         */
        val cachedlist = CachedRuleList("rule77", Rule77NetworkSpeaker::class.java)
    }

    override var ruleinfo: MapRules? = null

    /**
     * Starts empty; each item's hit searches only that item's own areas.
     */
    var items: List<RuleItem> = listOf()

}
