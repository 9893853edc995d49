/*
 * Holds the avoidance-request timeout rule, reached through one shared cached list under "rule31".
 * timeoutmillis adds a random extra to waitseconds and returns milliseconds.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

import java.util.concurrent.TimeUnit

import kotlin.random.Random

//如果无法正常结束，超时时间，到期将会自动结束
class Rule31AvoidanceAutoExpire : IHavingRuleinfo {
    companion object {
        private val cachedlist = CachedRuleList<Rule31AvoidanceAutoExpire>("rule31",Rule31AvoidanceAutoExpire::class.java)
        fun getCachedlist(): CachedRuleList<Rule31AvoidanceAutoExpire> {
            return cachedlist
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // Prints a sample instance as JSON, showing the field layout the rule uses.
            val c = Rule31AvoidanceAutoExpire()
            c.waitseconds = 10
            c.randseconds = 10
            val json = GsonLib.toJson(c)
            println(json)
        }
    }
    fun timeoutmillis():Long {
        // The range is inclusive and randseconds is raised to at least 1, so 0 or a negative value
        // still gives 0 or 1 extra second.
        val rand = (0..randseconds.coerceAtLeast(1)).random(Random)
        val wait = waitseconds + rand
        // With the defaults 20 and 10, the result falls between 20000 and 30000 ms.
        return TimeUnit.SECONDS.toMillis( wait.toLong())
    }

    override var ruleinfo:MapRules ?=null

    var name: String? = "避让请求随机超时配置"
    var waitseconds = 20
    var randseconds = 10
}
