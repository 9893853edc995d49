/*
 * Holds the rule90 configuration for a scene as a list of items, each giving business flags, a
 * working area, a goal area and a lock lifetime in seconds. The service reads every loaded
 * instance for a scene through cachedlist, flattens their items into one ordered list, and uses an
 * item's position in that list as part of its lock key.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule90

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rules.Rect2D

/**
 * 标准范例匹配：
当车辆自身工作区域在A区(area)域,
且执行一般取货任务(bizflag)时,
且车辆从A区域内的某点位执行任务,
且车辆目标点位取B区域(outbound)内的点位时,
且目标点位距离(goal)在B区域内,
如果B区域已处于预锁定状态，该点不通行，直到B区域预锁定被释放
 *
 * ```
 * 典型配置：
 *   0:
 *     name: "!执行取货时，出库区作业车预锁"
 *     area:
 *       points: [-64000, 74500, -48000, 73200, -32000, 75700, -16000, 75300, 16000, 75300, 32000, 66200, 64000, 64400, 64000, 100000, -64000, 100000]
 *     goal:
 *       points: [32000, 62000, 32000, 40000, 45000, 40000, 45000, 70000, 22500, 95000, 64000, 95000, 64000, 64000, 64000, 62000]
 *     seconds: 12
 *     bizlist: ["1"]
 * ```
 */
class Rule90PrelockOutboundZone : IHavingRuleinfo {

    /**
     * 静态档的持有关联
     */
    override var ruleinfo: MapRules? = null

    /**
     * Order matters: an item's index in the flattened scene list goes into its lock key, so
     * inserting or reordering items moves later items onto different keys.
     */
    var items: List<RuleItem> = listOf()

    /**
     * 规则脚本
     */
    data class RuleItem(
        var name: String? = "unnamed-rule",
        //使用的业务列表
        var bizlist: List<Int> = listOf(),
        //应用区域
        var area: Rect2D = Rect2D.emptyRect2D,
        //目标区域
        var goal: Rect2D = Rect2D.emptyRect2D,
        var seconds: Int = 30,
        )

    companion object {
        // Shared loader registered under the name "rule90"; the service queries it by scene id.
        val cachedlist = CachedRuleList<Rule90PrelockOutboundZone>("rule90", Rule90PrelockOutboundZone::class.java)
    }

}
