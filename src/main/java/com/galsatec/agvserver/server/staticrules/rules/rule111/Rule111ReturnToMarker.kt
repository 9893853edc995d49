/*
 * Describes a rule111 entry, which pairs a named rectangular area with a return mode. The class is
 * registered in a shared rule cache under its rule number, so the service can fetch the entries
 * for a robot's scene.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule111

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rules.Rect2D

/**
 * 规则 111：在指定区域内取/放货前，按规则设置回顶模式
 */
class Rule111ReturnToMarker : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    /** 规则名称 */
    var name: String? = null

    /** 生效区域 */
    var area: Rect2D = Rect2D.emptyRect2D

    /** 回顶模式，使用时限制在 0..1 */
    var mode: Int = 0

    companion object {
        val cachedlist = CachedRuleList(
            ruleno = "rule111",
            tclass = Rule111ReturnToMarker::class.java,
        )
    }
}
