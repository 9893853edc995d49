/*
 * Holds the rule58 configuration: a mutable list of entries, each pairing an area rectangle and a
 * dest rectangle with offsets dx and dy. It also carries the owning MapRules, and the companion's
 * cachedlist is built from the name rule58 and this class.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * rule58
 *
 * 每个条目包含处理区域 area、目标区域 dest，以及增量 dx, dy
 *
 */
class Rule58OptionalMoving : IHavingRuleinfo {

    class RuleItem {

        var area = Rect2D.emptyRect2D //区域内的点才进行处理

        var dest = Rect2D.emptyRect2D

        var dx = 0.0
        var dy = 0.0

    }


    //所有条目
    var rulelist = mutableListOf<RuleItem>()


    companion object {

        val cachedlist = CachedRuleList("rule58", Rule58OptionalMoving::class.java)

    }

    override var ruleinfo: MapRules? = null

}
