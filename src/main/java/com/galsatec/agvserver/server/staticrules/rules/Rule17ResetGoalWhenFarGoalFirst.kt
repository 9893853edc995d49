/*
 * Holds one parameter set for deprecated rule 17: a rear position box, a near goal point, a far
 * goal point and a passing box. Box tests use inclusive ranges. The point tests require
 * PointHelper.getManhattanDistance to return under 0.1, strictly. The companion registers the
 * class under "rule17" with CachedRuleList. Its main emits one rule per lane x value, matching the
 * sample JSON above, through GsonLib.toJson.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import com.galsatec.common.strings.DoubleExtension

/** 调试范例000
{
"name": "巷道100",
"destx0": 100,
"desty0": 116.508,
"posx0": 99.9,
"posy0": 100.1,
"posx1": 100.1,
"posy1": 117.13799999999999,
"goalx": 108.055,
"goaly": 120.485,
"farx": 114.063,
"fary": 120.485,
"passx0": 103.833,
"passx1": 108.65,
"passy0": 119.27,
"passy1": 120.585
}
 */
/**
 * 规则17：当远栏比近栏先下达并且在通过点行走时，强制跳转到远栏作为新的参照终点
 */
@Deprecated(message = "useless rule")
class Rule17ResetGoalWhenFarGoalFirst: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var name: String? = null
    /** 前面40 从柜子列500坐标. (用于定义规则的寻常范围)  */
	var destx0 = 0.0
	var desty0 = 0.0

    /** 后面40位置 */
	var posx0 = 0.0
	var posy0 = 0.0
	var posx1 = 0.0
	var posy1 = 0.0

    /** 前面40 终点, 近栏终点 */
	var goalx = 0.0
	var goaly = 0.0

    /** 前面40, 远栏终点 */
	var farx = 0.0
	var fary = 0.0

    /** 前面40位置   */
	var passx0 = 0.0
	var passy0 = 0.0
	var passx1 = 0.0
	var passy1 = 0.0

    fun isPositionMatches(x: Double, y: Double): Boolean{
        return (x in posx0..posx1 && y in posy0..posy1)
    }

    /**
     * The comparison is strict, so a distance of exactly 0.1 does not match. The near and far
     * point tests use the same threshold.
     */
    fun isGoalMatches(x: Double, y: Double): Boolean{
        return PointHelper.getManhattanDistance(goalx, goaly, x, y) < 0.1
    }

    /**
     * Inclusive box test. A passx0 above passx1, or a passy0 above passy1, makes it always false.
     */
    fun isPassingMatches(x: Double, y: Double): Boolean{
        return (x in passx0..passx1 && y in passy0..passy1)
    }

    fun isFarGoalMatches(x: Double, y: Double): Boolean{
        return PointHelper.getManhattanDistance(farx, fary, x, y) < 0.1
    }

    companion object{
        val cachedlist= CachedRuleList("rule17", Rule17ResetGoalWhenFarGoalFirst::class.java)

        fun main(args: Array<String>){

            val rules = ArrayList<Rule17ResetGoalWhenFarGoalFirst>()

            /** 前面40 从柜子列500坐标. (用于定义规则的寻常范围)  */
            val devs = arrayOf(100 .toDouble(), 102.62, 105.24, 107.86, 109.17, 111.79, 114.41)

            // Each lane x gets a position strip from devx-0.1 to devx+0.1. For example, 109.17
            // gives x 109.07..109.27 and y 100.1..117.138.
            for (devx in devs){
                val rule = Rule17ResetGoalWhenFarGoalFirst().also { rule ->
                    rule.name = "巷道${DoubleExtension.format(devx,3)}"
                    rule.destx0 = devx
                    rule.desty0 = 116.508
                    rule.posx0 = devx-0.1
                    rule.posx1 = devx+0.1
                    rule.posy0 = 100.1
                    rule.posy1 = 117.13799999999999

                    // The near goal (108.055, 120.485) lies inside the passing box set below,
                    // while the far goal x of 114.063 lies beyond passx1 of 108.65. So a point at
                    // the far goal fails isPassingMatches.
                    rule.goalx = 108.055
                    rule.goaly = 120.485

                    rule.farx = 114.063
                    rule.fary = 120.485

                    rule.passx0 = 103.83300000000001
                    rule.passx1 = 108.64999999999999
                    rule.passy0 = 119.27000000000001
                    rule.passy1 = 120.585
                }
                rules.add(rule)
            }
            rules.forEach {
                println(GsonLib.toJson(it))
            }

        }
    }
}
