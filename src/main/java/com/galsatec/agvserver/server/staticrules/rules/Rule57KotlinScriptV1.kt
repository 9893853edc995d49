/*
 * Declares the deprecated rule57 type, which carries only its ruleinfo and exposes its entries
 * through a CachedRuleList under the key rule57, with no settings of its own.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

@Deprecated("已废弃 不推荐使用动态脚本 经常发生编译错误 建议在`custom_script`包中静态实现")
class Rule57KotlinScriptV1: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    companion object{
        val cachedlist = CachedRuleList("rule57",Rule57KotlinScriptV1::class.java)
    }
}
