/*
 * Holds one enabled flag for this rule type, true by default, with a companion rule list built
 * from the key "rule108" and this class.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule108SoftStopWhenSafedoorOpened : IHavingRuleinfo {

	override var ruleinfo: MapRules? = null

	/** 启动开关 true: 启用 false: 禁用 */
	var enabled: Boolean = true

	companion object {
		val cachedlist = CachedRuleList("rule108", Rule108SoftStopWhenSafedoorOpened::class.java)
	}
}
