/*
 * Holds one parameter set for deprecated rule 15: a position box and a goal box, each tested with
 * inclusive coordinate ranges, plus a zone name and the MapRules reference required by
 * IHavingRuleinfo. The companion registers the class under the key "rule15" with CachedRuleList,
 * and main builds a sample rule and prints its GsonLib.toJson output.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/**
 * 忽略高的赶上来的障碍物.
 * 当后面的AGV的“障碍物figure”比前面AGV的high时(即前面的AGV有比较高的障碍对象)，略过它
 * 防止因为电梯口AGV进入的太深，导致后面的AGV认为电梯口的障碍物（即新加的电梯高图层）进入了后面AGV的path而停止不前
 */
@Deprecated("不推荐使用")
class Rule15SkipHigherBlocker: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var zonename: String? = null

    var posx0 = 0.0
    var posy0 = 0.0
    var posx1 = 0.0
    var posy1 = 0.0

    var goalx0 = 0.0
    var goaly0 = 0.0
    var goalx1 = 0.0
    var goaly1 = 0.0

    /**
     * Both bounds are inclusive. If x0 exceeds x1 or y0 exceeds y1, the range is empty and nothing
     * matches. With the 0.0 defaults, only (0,0) matches.
     */
    fun isPositionMatches(x: Double,y: Double): Boolean{
        return (x in posx0..posx1 && y in posy0..posy1)
    }
    fun isGoalMatches(x: Double,y: Double): Boolean{
        return (x in goalx0..goalx1 && y in goaly0..goaly1)
    }

    companion object{
        val cachedlist= CachedRuleList("rule15", Rule15SkipHigherBlocker::class.java)

        fun main(args: Array<String>){
            // In the sample, the goal strip lies inside the position box's top edge, so (110.0,
            // 120.5) passes both isPositionMatches and isGoalMatches.
            listOf(
                Rule15SkipHigherBlocker().also{rule->
                    rule.zonename  = "MainroadToIBOX"
                    rule.posx0  = 99.53
                    rule.posx1  = 116.155
                    rule.posy0  = 118.08500000000001
                    rule.posy1  = 120.585
                    rule.goalx0 = 101.23400000000001
                    rule.goalx1 = 114.163
                    rule.goaly0 = 120.385
                    rule.goaly1 = 120.585
                }

            ).forEach {
                println(GsonLib.toJson(it))
            }
        }
    }
}
