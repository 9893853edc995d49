/*
 * Holds a flow-limit rule that caps at maxchas the vehicles going from fromarea to goalarea.
 * Instances for every scene come through the shared cachedlist. The main method only builds two
 * sample rules and prints each one as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/**
 * 区域流量限制规则：从 fromarea 去往 goalarea 的车辆数上限为 maxchas。
 */
class Rule10FlowZone : IHavingRuleinfo {
    /**
     * Required by IHavingRuleinfo; it stays null until other code assigns it.
     */
    override var ruleinfo: MapRules? = null

    var name: String? = "unnamed"

    /**
     * 出发区域
     */
    var fromarea: Rect2D = Rect2D.emptyRect2D

    /**
     * 目的地区域
     */
    var goalarea: Rect2D = Rect2D.emptyRect2D

    /**
     * 允许的最大车辆数
     */
    var maxchas: Int = 1

    companion object {
        /**
         * One list is shared by all instances, created with the key "rule10" and this class as its
         * element type.
         */
        val cachedlist = CachedRuleList("rule10", Rule10FlowZone::class.java)


        @JvmStatic
        fun main(args: Array<String>) {
            // Each run block builds one independent sample. In the first sample, vehicles start at
            // x 105.34–999 and head for x 0–105.34, so both areas share the edge x = 105.34; the
            // second sample flips the sides around x = 125.87.
            run {
                val r = Rule10FlowZone()
                r.name = "申四1期"
                r.fromarea = Rect2D().apply {
                    x0 = 105.33999999999999
                    x1 = 999.00
                    y0 = 0.0
                    y1 = 118.435
                }
                r.goalarea = Rect2D().apply {
                    x0 = 0.0
                    x1 = 105.33999999999999
                    y0 = 0.0
                    y1 = 999.00
                }
                r.maxchas = 6
                val js = GsonLib.toJson(r)
                println(js)
            }
            run {
                val r = Rule10FlowZone()
                r.name = "申四2期"
                r.fromarea = Rect2D().apply {
                    x0 = 0.0
                    x1 = 125.87
                    y0 = 0.0
                    y1 = 118.435
                }
                r.goalarea = Rect2D().apply {
                    x0 = 125.87
                    x1 = 999.00
                    y0 = 0.0
                    y1 = 999.00
                }
                r.maxchas = 8
                val js = GsonLib.toJson(r)
                println(js)
            }
        }
    }
}
