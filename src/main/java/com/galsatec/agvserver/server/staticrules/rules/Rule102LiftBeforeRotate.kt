/*
 * Plain settings for one rule: a name, the rectangular area where it applies, a lift height and an
 * error margin in metres, with a companion rule list keyed "rule102".
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule102LiftBeforeRotate : IHavingRuleinfo {

	override var ruleinfo: MapRules? = null

	/* 标记名称 */
	var name: String? = "unnamed"

	/* 生效矩形区域 */
	var area: Rect2D = Rect2D.emptyRect2D
	
	/* 举升高度 */
	var height: Double = 0.0

	/* 误差裕度 m */
	var miss: Double = 0.05

	companion object {
		val cachedlist = CachedRuleList("rule102", Rule102LiftBeforeRotate::class.java)
	}
}
