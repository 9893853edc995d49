/*
 * Stores a seconds value per scene rule, cached under rule99, and reads it back clamped to a fixed
 * valid range.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule99EnableAutoResume: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var seconds= 5L

    companion object {
        val cachedlist = CachedRuleList<Rule99EnableAutoResume>("rule99",Rule99EnableAutoResume::class.java)
        val gValidRange = 3L.. 120L

        fun seconds(sceneid:Long): Long {
            // Uses only the first rule of the scene; with none it returns 0 at once and skips the
            // clamp, otherwise a stored 200 becomes 120 and 1 becomes 3.
            return (cachedlist.bysceneid(sceneid).firstOrNull()?.seconds ?: return 0L).coerceIn(gValidRange)
        }
    }
}
