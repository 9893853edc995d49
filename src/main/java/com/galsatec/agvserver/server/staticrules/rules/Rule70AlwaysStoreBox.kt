/*
 * Rule that marks, per scene, which business flags and rectangular areas should always store the
 * box, loaded through the cached list under the key "rule70".
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule70AlwaysStoreBox: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null;

    var bizlist = listOf<Int>();
    var arealist = listOf<Rect2D>();
    var enabled = true;


    companion object{
        val cachedlist: CachedRuleList<Rule70AlwaysStoreBox> = CachedRuleList("rule70", Rule70AlwaysStoreBox::class.java);

        /** 场景内是否有启用的规则匹配该业务并覆盖坐标 (x, y); 空列表表示不限制 */
        fun enabled(sceneid: Long, bizflag: Int, x: Double, y: Double): Boolean {
            // A scene with no rules returns false. For example, a rule with bizlist [3] and an
            // empty arealist matches flag 3 at any point but does not match flag 4. Disabled rules
            // never match.
            return cachedlist.bysceneid(sceneid).any {
                it.enabled &&
                        (it.bizlist.isEmpty() || bizflag in it.bizlist)
                        && (it.arealist.isEmpty() || it.arealist.any { areaItem -> areaItem.covers(x, y)})
            }
        }
    }
}
