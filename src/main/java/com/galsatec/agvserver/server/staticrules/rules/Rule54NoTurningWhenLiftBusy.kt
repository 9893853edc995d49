/*
 * Holds rule54 settings for lift interaction: an enabled switch, the lift state codes counted as
 * busy, and whether moving or rotating is allowed. enabled(sceneid) is true when any cached rule
 * for the scene has enabled set.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.LiftStateFlag
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule54NoTurningWhenLiftBusy:IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var enabled: Boolean = false

    /**
     * Defaults to the codes of four LiftStateFlag states.
     */
    var busyflags: Array<String> = arrayOf(
        LiftStateFlag.notavailable.code,
        LiftStateFlag.doing.code,
        LiftStateFlag.error.code,
        LiftStateFlag.batteryreplacing.code,
    )

    /**
     * 电梯门打开时 允不允许移动
     */
    var allow_move:Boolean = true
    /**
     * 电梯门打开时允许转弯,这是比较危险的
     */
    var allow_rotate:Boolean = false

    companion object{
        val cachedlist = CachedRuleList("rule54",Rule54NoTurningWhenLiftBusy::class.java)
        fun enabled(sceneid: Long): Boolean = cachedlist.bysceneid(sceneid).any { it.enabled }
    }
}
