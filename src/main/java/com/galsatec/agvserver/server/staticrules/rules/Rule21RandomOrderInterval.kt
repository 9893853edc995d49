/*
 * Defines one configurable rule: a set of rectangles and a randomized waiting interval for
 * vehicles inside them. A caller checks a position with isPositionMatches and, on a match, takes
 * the delay from randommillis. Each randommillis call draws a fresh random value, so repeated
 * calls on the same instance usually differ. The companion main prints a sample configuration as
 * JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * 规则21：区域内随机接单间隔
 *
 * 配置样例
{
    "name": "工业巷道",                            <<< 名称，用于前端显示与调试辨认
    "zonelist": [                                  <<< 区域列表，小车位于列表中的任意区域内即匹配
        {
            "x0": 0.0,
            "y0": 0.0,
            "x1": 999.0,
            "y1": 117.138
        }
    ],
    "minseconds": 10,                               <<< 最小间隔秒数
    "randomplus": 15                               <<< 随机附加秒数上限，实际间隔为minseconds加上[0,randomplus]内的随机整数
}
 */
class Rule21RandomOrderInterval : IHavingRuleinfo {

	/**规则所在的地图信息实例 */
	override var ruleinfo: MapRules? = null

	/**名称 */
	var name: String? = "unnamed"

	/**区域列表，小车位于列表中的任意区域内即匹配 */
	var zonelist: MutableList<Rect2D> = ArrayList()

	/**最小间隔秒数 */
	var minseconds: Int = 3

	/**
	随机附加秒数上限：实际间隔为minseconds加上Math.random() * randomplus四舍五入后的整数，即[0,randomplus]
	 */
	var randomplus: Int = 3

	/**给定坐标是否在区域列表任意区域内 */
	fun isPositionMatches(x: Double, y: Double): Boolean {
		// Returns false for an empty zonelist; whether a point on a rectangle edge counts is
		// decided by Rect2D.covers.
		return zonelist.any { it.covers(x, y) }
	}

	/**随机间隔，单位毫秒 */
	fun randommillis(): Long {
		// Math.random() lies in [0,1), so after rounding the extra seconds run from 0 to
		// randomplus inclusive, and each endpoint is half as likely as an inner value; e.g.
		// minseconds 10, randomplus 15 and a draw of 0.5 give 7.5, rounded to 8, so 18 s = 18000
		// ms.
		return TimeUnit.SECONDS.toMillis((minseconds + (Math.random() * randomplus).roundToInt()).toLong())
	}

	companion object {
		val cachedlist = CachedRuleList("rule21", Rule21RandomOrderInterval::class.java)

		@JvmStatic
		fun main(args: Array<String>) {
            val bean = Rule21RandomOrderInterval()
			bean.name = "巷道内错峰接单"

			bean.zonelist.add(Rect2D().apply {
				x0 = 0.0
				y0 = 0.0
				x1 = 999.0
				y1 = 117.13799999999999
			})

			bean.minseconds = 15
			bean.randomplus = 15

			val jsonstr = GsonLib.toJson(bean)
			println(jsonstr)
		}
	}
}
