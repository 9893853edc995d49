/*
 * Holds the settings for rule84: a nullable string key and a deny list. The companion
 * CachedRuleList is built from the "rule84" id and this class.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 任务绑定前，优先判断通知队列积压，积压过多就不允许绑定
 * */
class Rule84CheckNotifyQueueBeforeBindingTask : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    /**
     * Nullable, so any code that reads it must handle null.
     */
    var key: String? = "JialinjieWmsService:total_queued_requests"

    var denylist: List<String> = listOf("ioswap")

    companion object {
        val cachelist = CachedRuleList(
            "rule84", Rule84CheckNotifyQueueBeforeBindingTask::class.java
        )
    }
}
