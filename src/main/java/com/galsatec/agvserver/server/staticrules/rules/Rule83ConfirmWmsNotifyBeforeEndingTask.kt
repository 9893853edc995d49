/*
 * Names the API paths that must be confirmed as notified before a task ends, such as
 * /ioswap/notify in the example. The class only holds the list, which is cached under the key
 * rule83.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 结束任务前，需确认已通知WMS
 * `request:{"ruletype":83,"sceneid":1,"ruleinfo":{"apilist":["/ioswap/notify"]},"focus":[]}`
 */
class Rule83ConfirmWmsNotifyBeforeEndingTask : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var apilist: List<String> = emptyList()

    companion object {
        val cachelist = CachedRuleList<Rule83ConfirmWmsNotifyBeforeEndingTask>("rule83", Rule83ConfirmWmsNotifyBeforeEndingTask::class.java)
    }
}
