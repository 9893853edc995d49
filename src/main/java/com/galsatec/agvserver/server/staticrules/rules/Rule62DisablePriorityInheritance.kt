/*
 * Holds a single scene rule whose only setting is a disabled flag. Rules are read per scene
 * through a shared cached list, and the companion's main prints a rule with disabled set to false
 * as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

class Rule62DisablePriorityInheritance : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var name: String? = "禁止优先级传递"
    var disabled = false

    companion object {
        val cachedlist = CachedRuleList("rule62", Rule62DisablePriorityInheritance::class.java)
        /**
         * True as soon as any one rule in the scene has disabled set; a scene with no rules gives
         * false.
         */
        fun disabled(sceneid: Long): Boolean = cachedlist.bysceneid(sceneid).any { it.disabled }
        @JvmStatic
        fun main(args: Array<String>) {
            val rule = Rule62DisablePriorityInheritance().apply {
                disabled = false
            }
            val s = GsonLib.toJson(rule)
            println(s)
        }
    }
}
