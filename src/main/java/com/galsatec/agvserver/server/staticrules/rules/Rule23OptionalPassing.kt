/*
 * Maps a vehicle position and a goal to an adjusted waiting point; each PassingPoint holds a
 * position rectangle, a goal rectangle and a replacement coordinate. isPassingMatches walks
 * passinglist in order and returns the first entry whose rectangles contain both the position and
 * the goal, or null if none does. The class is marked deprecated in favour of rule44. The
 * companion main builds four single-entry samples and prints each one as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import java.util.ArrayList

/**
 * 规则23：等候点配置
 *
 * @deprecated 已废弃 建议使用rule44
 *
 * 配置样例
{
    "name": "第一个LD03导航等候点",                          <<< 名称
    "passinglist": [                                        <<< 等候点列表
        {
            "name": "地图内小车等候点",
            "posx0": 99.9,
            "posx1": 999.1,
            "posy0": 99.9,
            "posy1": 120.785,
            "goalx0": 140.75,
            "goalx1": 140.95,
            "goaly0": 121.617,
            "goaly1": 122.877,
            "passingx": 135.68,
            "passingy": 115.978
        }
    ]
}
------
自定义名称 , 位置区域0x , 位置区域1x , 位置区域0y , 位置区域1y ,
        目标区域0x , 目标区域1x , 目标区域0y , 目标区域1y ,
        调整目标点x , 调整目标点y
 */
@Deprecated("已废弃 建议使用rule44")
class Rule23OptionalPassing: IHavingRuleinfo {

	/**规则所在的地图信息实例 */
	override var ruleinfo: MapRules? = null

	/**名称 */
	var name: String? = "unnamed"

	/**等候点列表 */
	var passinglist: ArrayList<PassingPoint> = ArrayList()

	/**返回第一个位置与目标都匹配的等候点，没有则为null */
	fun isPassingMatches(posx: Double, posy: Double, goalx: Double, goaly: Double): PassingPoint? =
			passinglist.firstOrNull { it.isPositionMatches(posx, posy) && it.isGoalMatches(goalx, goaly) }

	/**
	 * 等候点：小车位置在位置区域内且目标在目标区域内时，使用调整后的目标点
	 *
	 * 自定义名称 , 位置区域0x , 位置区域1x , 位置区域0y , 位置区域1y , 目标区域0x , 目标区域1x , 目标区域0y , 目标区域1y , 调整目标点x , 调
	整目标点y
	 */
	class PassingPoint {
		/**
		 * Only a label; neither matching method reads it.
		 */
		var name: String? = null

		/**小车位置区域 */
		var posx0: Double = 0.0
		var posx1: Double = 0.0
		var posy0: Double = 0.0
		var posy1: Double = 0.0

		/**目标点区域 */
		var goalx0: Double = 0.0
		var goalx1: Double = 0.0
		var goaly0: Double = 0.0
		var goaly1: Double = 0.0

		/**调整后的目标点 */
		var passingx: Double = 0.0
		var passingy: Double = 0.0

		/**给定坐标是否在位置区域内（含边界） */
		fun isPositionMatches(x: Double, y: Double): Boolean {
			// Edges count; if posx0 exceeds posx1, or posy0 exceeds posy1, no coordinate can
			// satisfy both bounds, so the entry never matches.
			if (x <= posx1 && posx0 <= x && y <= posy1 && posy0 <= y) return true
			return false
		}

		/**给定坐标是否在目标点区域内（含边界） */
		fun isGoalMatches(x: Double, y: Double): Boolean {
			// Uses the same inclusive test on the goal rectangle. For the first sample, the goal
			// (140.85, 122.0) lies inside [140.75, 140.95] × [121.617, 122.877]. With the vehicle
			// at (120, 110), inside the position zone, the result is the waypoint (135.68,
			// 115.978).
			if (x <= goalx1 && goalx0 <= x && y <= goaly1 && goaly0 <= y) return true
			return false
		}
}

	companion object {
		val cachedlist = CachedRuleList("rule23", Rule23OptionalPassing::class.java)

	@JvmStatic
	fun main(args: Array<String>) {

		val bean = Rule23OptionalPassing()
		bean.name = "LD03等候点"

		bean.passinglist.add(PassingPoint().apply {
			name = "LD03等候点"
			posx0 = 99.9
			posx1 = 999.1
			posy0 = 99.9
			posy1 = 120.785
			goalx0 = 140.75
			goalx1 = 140.95
			goaly0 = 121.617
			goaly1 = 122.877
			passingx = 135.68
			passingy = 115.978
		})

		println(GsonLib.toJson(bean))

		val bean2 = Rule23OptionalPassing()
		bean2.name = "LD01等候点"

		bean2.passinglist.add(PassingPoint().apply {
			name = "LD01等候点"
			posx0 = 99.9
			posx1 = 999.1
			posy0 = 99.9
			posy1 = 120.785
			goalx0 = 99.9
			goalx1 = 100.1
			goaly0 = 122.84700000000001
			goaly1 = 124.637
			passingx = 102.62
			passingy = 115.978
		})

		println(GsonLib.toJson(bean2))

		// This sample and the next share one goal rectangle but differ in position zone and
		// waypoint; their position zones overlap for x from 103.833 to 104.033 and y from 99.9 to
		// 119.570, where a vehicle lies in both.
		val bean3_1 = Rule23OptionalPassing()
		bean3_1.name = "LD02等候点1"

		bean3_1.passinglist.add(PassingPoint().apply {
			name = "LD02等候点1"
			posx0 = 103.83300000000001
			posx1 = 999.1
			posy0 = 99.9
			posy1 = 999.1
			goalx0 = 101.221
			goalx1 = 103.011
			goaly0 = 120.58500000000001
			goaly1 = 120.785
			passingx = 107.86
			passingy = 115.978
		})

		println(GsonLib.toJson(bean3_1))

		val bean3_2 = Rule23OptionalPassing()
		bean3_2.name = "LD02等候点2"

		bean3_2.passinglist.add(PassingPoint().apply {
			name = "LD02等候点2"
			posx0 = 99.9
			posx1 = 104.033
			posy0 = 99.9
			posy1 = 119.570
			goalx0 = 101.221
			goalx1 = 103.011
			goaly0 = 120.58500000000001
			goaly1 = 120.785
			passingx = 105.24
			passingy = 115.978
		})

	println(GsonLib.toJson(bean3_2))
	}

}
}
