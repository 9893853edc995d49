/*
 * Holds a map rule with an on/off switch and one rectangular area, which is disabled and uses
 * Rect2D.emptyRect2D by default. cachedlist pairs the key "rule49" with this class, and main
 * prints an enabled sample as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/**
 * 区域抗振荡检测规则
 */
class Rule49EnableAntiLoop : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    // 规则名称
    var name: String? = "区域抗振荡检测"

    // 是否启用区域型的抗振荡功能
    var enabled: Boolean = false

    // 抗振荡检测区域
    var area: Rect2D = Rect2D.emptyRect2D


    companion object {
        val cachedlist: CachedRuleList<Rule49EnableAntiLoop> =
            CachedRuleList("rule49", Rule49EnableAntiLoop::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            val item = Rule49EnableAntiLoop().apply {
                this.enabled = true
                // The sample area spans 0 to 999 on both axes.
                this.area = Rect2D().apply {
                    x0 = 0.0; y0 = 0.0; x1 = 999.0; y1 = 999.0
                }
            }

            val str = GsonLib.toJson(item)
            println(str)


        }
    }
}
