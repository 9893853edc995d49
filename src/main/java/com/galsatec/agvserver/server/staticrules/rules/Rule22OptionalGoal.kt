/*
 * Holds substitute queueing points; each entry pairs an original goal coordinate with a backup
 * coordinate and a priority. A caller passes a goal to the outer isGoalMatches, which scans
 * goallist in list order. It returns the first GoalBak whose goal lies within 0.1 on both axes, or
 * null if none does. The companion main builds four sample entries and prints them as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import java.util.ArrayList

/**
 * 规则22：备选排队点
 *
 * 配置样例
{
    "name": "巷道头备选排队点",                            <<< 名称
    "goallist": [                                          <<< 备选排队点列表
        {
            "goalx": 100.0,
            "goaly": 117.038,
            "bakx": 100.0,
            "baky": 115.978
        }
    ]
}
 */
class Rule22OptionalGoal: IHavingRuleinfo {

	/**规则所在的地图信息实例 */
	override var ruleinfo: MapRules? = null

	/**名称 */
	var name: String? = "unnamed"

	/**备选排队点列表 */
	var goallist: ArrayList<GoalBak> = ArrayList()

	/**返回第一个与给定目标点匹配的备选点，没有则为null */
	fun isGoalMatches(x: Double, y: Double): GoalBak? = goallist.firstOrNull { it.isGoalMatches(x, y) }

	/**
	* 原目标点与对应的备选排队点
	*/
	class GoalBak {
		/**原目标点 */
		var goalx: Double = 0.0
		var goaly: Double = 0.0
		/**备选排队点 */
		var bakx: Double = 0.0
		var baky: Double = 0.0

		/**备选点优先级 */
		var priority: Int = TaskPriorityCode.lower.code

		/**给定坐标是否在原目标点±0.1范围内（含边界） */
		fun isGoalMatches(x: Double, y: Double): Boolean {
			val correction = 0.1
			// The window is a square with all four edges included, and both axes must pass; with
			// goalx 100.0, x 100.05 matches and x 100.15 does not.
			if (x <= goalx + correction && goalx - correction <= x && y <= goaly + correction && goaly - correction <= y) return true
			return false
		}
	}


	companion object {
		val cachedlist = CachedRuleList("rule22", Rule22OptionalGoal::class.java)

		@JvmStatic
		fun main(args: Array<String>) {
			val bean = Rule22OptionalGoal()
			bean.name = "巷道头备选排队点"

			// The sample goals are at least 2.62 apart on x, far more than the 0.2-wide window, so
			// no two entries can match the same goal and list order never decides the result here.
			bean.goallist.add(GoalBak().apply {
				goalx = 100.0
				goaly = 117.038
				bakx = 100.0
				baky = 115.978
			})
			bean.goallist.add(GoalBak().apply {
				goalx = 102.62
				goaly = 117.038
				bakx = 102.62
				baky = 115.978
			})
			bean.goallist.add(GoalBak().apply {
				goalx = 105.24
				goaly = 117.038
				bakx = 105.24
				baky = 115.978
			})
			bean.goallist.add(GoalBak().apply {
				goalx = 114.41
				goaly = 117.038
				bakx = 114.41
				baky = 115.978
			})

			val jsonstr = GsonLib.toJson(bean)
			println(jsonstr)
		}
	}
}
