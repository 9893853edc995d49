/*
 * Decides whether to send the order-accepted report for a scene. The global RCSEnv switch forces
 * it on; otherwise any enabled rule113 rule of the scene turns it on.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 是否发送报文：订单已受理
 */
class Rule113ReportBillAccepted : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var name: String? = null
    var enabled: Boolean = true

    companion object {
        val cachedlist = CachedRuleList("rule113", Rule113ReportBillAccepted::class.java)

        fun isEnabled(sceneId: Long): Boolean {
            if (RCSEnv.RCS_REPORT_BILL_ACCEPTED_ENABLED) {
                return true
            }
            // A scene id of zero or less returns false without looking up rules.
            if (sceneId <= 0) {
                return false
            }
            val rules = cachedlist.bysceneid(sceneId)
            // An empty rule list gives false.
            val ret = rules.any {
                it.enabled
            }
            return ret
        }
    }
}
