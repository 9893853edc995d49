/*
 * Holds the Rule 106 configuration for one scene: a list of protection areas, each with a 2D
 * rectangle, a height band and thresholds. Instances are loaded through the shared cached rule
 * list in the companion object.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule106

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rules.Rect2D

class Rule106BackToBackForkProtection : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    class ProtectionArea {
        var area: Rect2D = Rect2D.emptyRect2D
        /**
         * h0 and h1 are the inclusive lower and upper bounds that a request's z must lie between.
         */
        var h0: Double = 0.0
        var h1: Double = 0.0

        /** 同一列/同一行的最小阈值（米） */
        var xyMinThreshold: Double = 0.100

        /** 同一列/同一行的最大阈值（米），更大范围 */
        var xyMaxThreshold: Double = 1.500

        /** 高度阈值（米） */
        var hThreshold: Double = 0.300

        /** 安全窗口时间（秒） */
        var safeSeconds: Long = 20
    }

    /**
     * Order matters, because the service picks the first area that contains the request.
     */
    var items: List<ProtectionArea> = listOf()

    companion object {
        val cachedlist = CachedRuleList("rule106", Rule106BackToBackForkProtection::class.java)
    }
}
