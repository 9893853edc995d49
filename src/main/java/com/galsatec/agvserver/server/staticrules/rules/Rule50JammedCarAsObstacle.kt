/*
 * Holds a map rule made of a list of items, each with a name, an area and a number of seconds,
 * defaulting to null, Rect2D.emptyRect2D and 30. The list itself starts empty. cachedlist pairs
 * the key "rule50" with this class, and main prints a sample as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/**
 * 发呆车辆视作障碍物
 */
class Rule50JammedCarAsObstacle : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null


    // 规则名称
    var name: String? = "发呆车辆视作障碍物"

    // 规则列表
    var rulelist: List<RuleItem> = listOf()


    // 单项
    data class RuleItem(
        var name: String? = null,    // 规则名称: (全场/示例区域名称)
        var area: Rect2D = Rect2D.emptyRect2D,     // 生效区域
        var seconds: Int = 30  // 秒数
    ) {
    }


    companion object {
        val cachedlist: CachedRuleList<Rule50JammedCarAsObstacle> =
            CachedRuleList("rule50", Rule50JammedCarAsObstacle::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            val item = Rule50JammedCarAsObstacle().apply {
                // The single sample item is passed by position as name, area and seconds. It
                // covers 0 to 999 on both axes and sets 60 seconds instead of the default 30.
                rulelist = listOf(
                    RuleItem(
                        "全场",
                        Rect2D().apply {
                            x0 = 0.0
                            y0 = 0.0
                            x1 = 999.0
                            y1 = 999.0
                        },
                        60
                    )
                )
            }
            val str = GsonLib.toJson(item)
            println(str)
        }
    }

}
