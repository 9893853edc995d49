/*
 * Holds the configuration for automatically merging small outbound waybills. Each RuleItem gives
 * an area, the task types being merged and the task types that may join them, coordinate
 * conditions, sort options and a merge limit. XYCond decides, for one axis, whether a candidate
 * point passes when compared with the current point. The companion's cachedlist is keyed by
 * "rule41" together with this class, and main builds one sample rule and prints it as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import kotlin.math.roundToInt

class Rule41LDOutboundMerge : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var rulelist = listOf<RuleItem>()

    companion object {
        val cachedlist = CachedRuleList("rule41", Rule41LDOutboundMerge::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            //Test for gen json text
            val obj = Rule41LDOutboundMerge().apply {
                this.rulelist = listOf(
                    RuleItem(
                        area = Rect2D().apply {
                            x0 = 0.0
                            x1 = 999.00
                            y0 = 0.00
                            y1 = 118.335
                        },
                        curbizlist = listOf(1),
                        optbizlist = listOf(1),
                        condlist = listOf(XYCond(srcflag = true, dstflag = false, key = "x", cond = "le")),
                        max_merge_count = 0,
                    )
                )
            }
            val s1 = GsonLib.toJson(obj)
            println(s1)
        }
    }

    data class XYCond(
        // true=src条件为条件表达式, false=src 既是条件表达式, 又是目的点
        var srcflag: Boolean,
        // true=dst条件为条件表达式, false=dst 既是条件表达式, 又是目的点
        var dstflag: Boolean,
        var key: String = "x", // x,y
        var cond: String = "<=", // le,lt,ge,gt
    ) {
        /**
         * Both coordinates of the chosen axis are scaled by 100 and rounded, so comparisons are
         * made in integer hundredths. Only the first character of key selects the axis, and any
         * other axis or unrecognised cond returns false.
         */
        fun allow(curx: Double, cury: Double, optx: Double, opty: Double): Boolean {
            var cur = 0
            var opt = 0
            when (key[0]) {
                'x' -> {
                    cur = (curx * 100).roundToInt()
                    opt = (optx * 100).roundToInt()
                }
                'y' -> {
                    cur = (cury * 100).roundToInt()
                    opt = (opty * 100).roundToInt()
                }
                else -> {
                    return false
                }
            }
            // The tolerance is 10 hundredths: le and ge widen the bound by it, while lt and gt
            // narrow it. For example, cur 1.00 and opt 1.08 give 100 and 108, so le passes (108 <=
            // 110) and lt fails (108 < 90 is false).
            val MISS = 1000 / 100
            when (cond) {
                "le" -> return opt <= cur + MISS
                "lt" -> return opt < cur - MISS
                "ge" -> return opt >= cur - MISS
                "gt" -> return opt > cur + MISS
            }
            return false
        }

        /**
         * This is the plain negation of allow, so an unknown key or cond counts as denied.
         */
        fun denied(curx: Double, cury: Double, optx: Double, opty: Double): Boolean {
            return allow(curx, cury, optx, opty) == false
        }
    }

    /**
     * Gson writes these property names unchanged as JSON keys, so renaming one changes the rule
     * text.
     */
    data class RuleItem(
        // LD01出库自动合并小运单
        var name: String = "LD01出库自动合并小运单",
        // 指定区域可合并
        // 空区域 Rect2D() 为无效区域
        var area: Rect2D = Rect2D.emptyRect2D,
        // 当前合并的任务类型(cur)
        var curbizlist: List<Int> = listOf(),
        // 可以合并的任务类型(opt)
        var optbizlist: List<Int> = listOf(),
        // xy坐标条件表达式
        var condlist: List<XYCond> = listOf(),
        // 按照优先级排序
        var sort_by_priority: Boolean = true,
        // 按照任务号排序
        var sort_by_taskid: Boolean = true,
        // 按照距离远近排序
        var sort_by_distance: Boolean = false,
        // 合并的最大数目
        // 0=无限制
        var max_merge_count: Int = 0,
    )
}
