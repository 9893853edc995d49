/*
 * Holds timing values for rule93. Acceleration and angular speed are Doubles. Lift, store-pick,
 * take-box and put-box durations are whole seconds held as Long. The companion CachedRuleList is
 * keyed "rule93".
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule93SimulationDelaySetting : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var linear_acceleration: Double = 0.4 // 线性加速度

    var lift_seconds: Long = 3 // 升降耗时

    var store_pick_seconds: Long = 5 // 存取耗时

    var angle_speed: Double = 22.5 // 角速度

    var take_box_seconds: Long = 10 // 取箱耗时

    var put_box_seconds: Long = 6 // 放箱耗时

    companion object {
        val cachedlist = CachedRuleList<Rule93SimulationDelaySetting>("rule93", Rule93SimulationDelaySetting::class.java)
    }
}
