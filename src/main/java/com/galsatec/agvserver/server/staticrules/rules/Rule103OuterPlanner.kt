/*
 * Holds the connection settings for an outer planner service: API version, host, port and a list
 * of key-to-path pairs. Each URL property looks up its key in apis and falls back to a fixed
 * default path when the key is absent.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule103OuterPlanner : IHavingRuleinfo {

	override var ruleinfo: MapRules? = null
	
	/* API 版本 */
	var version: String? = "25.12"

	/* 服务器IP */
	var host: String? = "172.17.0.1"

	/* 服务器端口 */
	var port: Int = 8001

	/* API 端点列表 */
	var apis: List<KeyURLPair> = listOf(
		KeyURLPair("plan", "/api/v1/plan"),
		KeyURLPair("cancel", "/api/v1/cancel"),
		KeyURLPair("parkable", "/api/v1/parkable"),
		KeyURLPair("detect", "/api/v1/detect"),
		KeyURLPair("parkable-v2", "/api/v1/parkable/v2"),
	)

	fun getApiUrl(key: String): String? {
		// Returns the path of the first pair whose key matches, or null if none does. Later pairs
		// with the same key are ignored.
		return apis.find { it.key == key }?.url
	}

	val planUrl: String get() {
		return getApiUrl("plan") ?: "/api/v1/plan"
	}

	val parkableUrl: String get() {
		return getApiUrl("parkable") ?: "/api/v1/parkable"
	}

	val parkableV2Url: String get() {
		// Unlike the other getters, this one also treats a blank configured path as missing and
		// uses the default.
		return getApiUrl("parkable-v2")?.takeIf { it.isNotBlank() } ?: "/api/v1/parkable/v2"
	}

	val cancelUrl: String get() {
		return getApiUrl("cancel") ?: "/api/v1/cancel"
	}

	val detectUrl: String get() {
		return getApiUrl("detect") ?: "/api/v1/detect"
	}
	companion object {
		val cachedlist = CachedRuleList("rule103", Rule103OuterPlanner::class.java)
	}
}
