/*
 * Holds the parking-area binding rule: a list of items, each pairing area rectangles with robot
 * ids, plus a nullable map rule reference.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 着车区与机器人绑定规则
 */
class Rule76ParkingAreaBinding: IHavingRuleinfo {
    var items = listOf<RuleItem>()
    data class RuleItem(
            var name :String? = null,        //场景说明
            var arealist :List<Rect2D> = listOf(), //区域方块列表
            var robotlist :List<Int> = listOf() //机器人列表
    )

    override var ruleinfo: MapRules? = null

    companion object{
        /**
         * Shared by all instances; built from the key "rule76" and this class's Java type.
         */
        val cachedlist = CachedRuleList("rule76", Rule76ParkingAreaBinding::class.java)
    }
}
