/*
 * Holds per-scene, per-model settings for lifting before parking. ruleOf picks the first cached
 * record for the scene whose models list is empty or contains the robot's model. If none matches,
 * it falls back to a shared enabled default with height 1.0.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule75LiftBeforeParking : IHavingRuleinfo {
    companion object {
        val cachedlist = CachedRuleList("rule75", Rule75LiftBeforeParking::class.java)
        /**
         * Every fallback result is this same instance, so changing its fields would affect later
         * callers.
         */
        val gDefaultEnabled =
            Rule75LiftBeforeParking().apply { enabled = true; height = 1.0 }

        fun ruleOf(sceneid: Long, agvModelId: Int): Rule75LiftBeforeParking {
            // An empty models list matches any model; e.g. a record with models [3, 5] matches
            // model 5 but not model 4.
            val matched = cachedlist.bysceneid(sceneid).firstOrNull { rule -> rule.models.isEmpty() || rule.models.contains(agvModelId) }
            return matched ?: gDefaultEnabled
        }

        fun ruleOf(info: RobotInfo): Rule75LiftBeforeParking {
            return ruleOf(info.sceneId, info.modelId)
        }
    }


    override var ruleinfo: MapRules? = null
    var enabled: Boolean = false
    var height: Double = 1.0
    var yaw: Double = 0.0
    var seconds: Long = 10
    var prepare_height_limit: Double = 1.0
    var models: List<Int> = emptyList()
}
