/*
 * Holds per-map charging settings: check intervals, charging time limits, a periodic full charge,
 * and charging poles that robots keep clear of. Instances are loaded through the shared cached
 * list under the key "rule68". Each PoleSetting has a tight hit test and a looser near test that
 * checks the pole's row and column first, then straight-line distance.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import kotlin.math.abs

class Rule68ChargingConfig: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null;

    /** 电量低时检查充电状态的间隔 */
    var lowpower_detect_interval_seconds: Long = 60L;

    /** 开始充电后, 至少持续多长时间, 忽略电量变化 */
    var min_charging_seconds: Long = 60L;

    /** 充电时间超过此值后, 不在自动处理充电失败的情况 */
    var max_charging_seconds: Long = 60L * 60 * 3;

    /** 充电桩周围的避让范围, 靠近其中任何一个桩即视为需要避让 */
    var auto_yield_poles: List<PoleSetting> = listOf();

    /** 是否定期强制充满电, 类似于保养 */
    var force_full_charging: Boolean = true;

    /** 多久充满一次电 */
    var full_charge_days: Int = 7;

    /** 全自动避让充电桩附近的友商 */
    var auto_yield_friends: Boolean = true;

    data class PoleSetting(
        var x: Double,
        var y: Double,
        var meters: Double = 2.35,
        var xmeters: Double = 2.35,
        var ymeters: Double = 2.35,
    ){
        /**
         * A Manhattan distance of at most 0.2 counts as standing on the pole; for example, (1.1,
         * 1.05) against a pole at (1, 1) sums to 0.15.
         */
        fun hit(x: Double, y: Double): Boolean {
            return PointHelper.getManhattanDistance(this.x,this.y,x,y) <= 0.2;
        }

        /** 同一行/列内按 xmeters/ymeters 判断, 否则按直线距离 meters 判断 */
        fun near(x: Double, y: Double): Boolean {
            if (abs(this.y-y) <= RobotTolerance.MaxXY.value && abs(this.x-x) <= this.xmeters) return true;
            if (abs(this.x-x) <= RobotTolerance.MaxXY.value && abs(this.y-y) <= this.ymeters) return true;
            // This line is reached only when neither the row test nor the column test passed; with
            // the default 2.35, an offset of (1.5, 1.5) is about 2.12 away and counts as near.
            return PointHelper.getPoint2PointDistance(this.x,this.y,x,y) <= meters;
        }
    }

    companion object{
        val cachedlist: CachedRuleList<Rule68ChargingConfig> = CachedRuleList("rule68", Rule68ChargingConfig::class.java);
    }
}
