/*
 * Describes a rule109 configuration: two lists of rectangles and an approval lifetime in seconds.
 * The class is registered in a shared rule cache under its rule number.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule109

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rules.Rect2D

class Rule109ChargeAudit : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null


    /**
     * Both area lists default to empty.
     */
    var inside_areas: List<Rect2D> = listOf()
    var outside_areas: List<Rect2D> = listOf()

    /** 审核通过的有效期（秒），默认 5 分钟 */
    var approval_ttl_seconds: Long = 300

    companion object {

        val cachedlist = CachedRuleList(
            ruleno = "rule109",
            tclass = Rule109ChargeAudit::class.java,
        )
    }
}
