/*
 * Holds a single flag rule, reached through one shared cached list under "rule43".
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

//不参与别车的避让操作
class Rule43DisableAvoidingMove : IHavingRuleinfo {
    companion object {
        /**
         * The list is static, so every caller of getCachedlist shares the same instance.
         */
        private val cachedlist = CachedRuleList<Rule43DisableAvoidingMove>("rule43",Rule43DisableAvoidingMove::class.java)
        fun getCachedlist(): CachedRuleList<Rule43DisableAvoidingMove> {
            return cachedlist
        }
    }
    override var ruleinfo:MapRules ?=null

    /**
     * Defaults to false until it is set.
     */
    var disabled = false
}
