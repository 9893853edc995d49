/*
 * Holds the settings for rule86: one area, outbound and inbound business-id lists (201 and 101 by
 * default), a wait cap of 300 seconds and a box-count switch. The companion CachedRuleList is
 * keyed "rule86".
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 配置在这个区间，将进行后库回库
 * */
class Rule86WaitBackBoxes : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    /**
     * Falls back to Rect2D.emptyRect2D when no area is set.
     */
    var area: Rect2D = Rect2D.emptyRect2D

    /**
     * 允许补后库出库的业务ID
     * **/
    var outbound_biz_flag: List<Int> = listOf(201)

    /**
     * 允许入库的业务ID
     * **/
    var inbound_biz_flag: List<Int> = listOf(101)

    /**
     * 处于等待回库状态的时长上限
     * 默认5分钟
     * **/
    var max_wait_seconds: Long = 300

    /**
     * 是否检查箱子数量
     * **/
    var check_box_count: Boolean = false

    companion object {
        val cachelist = CachedRuleList(
            "rule86", Rule86WaitBackBoxes::class.java
        )
    }
}
