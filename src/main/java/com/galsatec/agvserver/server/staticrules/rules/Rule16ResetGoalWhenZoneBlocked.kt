/*
 * Holds one parameter set for deprecated rule 16: a rear position box, a goal box, a zone box, a
 * reference point (destx0, desty0) and a count limit maxchas. Each box test is an inclusive range
 * check on both axes, and a box matches nothing if its lower bound exceeds its upper bound. The
 * companion registers the class under "rule16" with CachedRuleList. Its main generates one rule
 * per lane x value, each with a narrow position box, and prints them with GsonLib.toJson.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import com.galsatec.common.strings.DoubleExtension

/**
 * 规则16：划栏阻塞自动重设终点
 * 当后面的Agv停滞在d0,d1内，前面Agv停滞在z0,z1时，如果发现前Agv有重复按停车的准备时，
 * 让前Agv直接到部分栏，你后面就过特殊赛道,原终点参数改为中间点标识参数
 */
@Deprecated(message = "useless rule")
class Rule16ResetGoalWhenZoneBlocked: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var name: String? = null
    /** 前面40为中心的500坐标  */
    var destx0 = 0.0
    var desty0 = 0.0

    /** 后面40位置  */
    var posx0 = 0.0
    var posy0 = 0.0
    var posx1 = 0.0
    var posy1 = 0.0

    /**
     * 前面40 终点8040
     */
    var goalx0 = 0.0
    var goaly0 = 0.0
    var goalx1 = 0.0
    var goaly1 = 0.0

    /**
     * 前面40位置
     */
    var zonex0 = 0.0
    var zoney0 = 0.0
    var zonex1 = 0.0
    var zoney1 = 0.0

    /**
     * Defaults to 2. The generator in main overrides it with 3.
     */
    var maxchas = 2

    fun isPositionMatches(x: Double,y: Double): Boolean{
        return (x in posx0..posx1 && y in posy0..posy1)
    }
    fun isGoalMatches(x: Double,y: Double): Boolean{
        return (x in goalx0..goalx1 && y in goaly0..goaly1)
    }
    /**
     * Same inclusive test as the other two boxes. In the generated rules, the zone box (x
     * 103.833..108.65) lies within the goal box's x span and shares its y span, so any zone match
     * is also a goal match.
     */
    fun isZoneMatches(x: Double,y: Double): Boolean{
        return (x in zonex0..zonex1 && y in zoney0..zoney1)
    }
    companion object{
        val cachedlist= CachedRuleList("rule16", Rule16ResetGoalWhenZoneBlocked::class.java)

        fun main(args: Array<String>){
            val rules = ArrayList<Rule16ResetGoalWhenZoneBlocked>()

            /** 前面40为中心的500坐标  */
            val devs = arrayOf(100 .toDouble(), 102.62, 105.24, 107.86, 109.17, 111.79, 114.41)

            /**
             * 前面40 终点8040, 8200
             */
            val goalx0 = 101.23400000000001
            val goalx1 = 114.163
            val goaly0 = 120.385
            val goaly1 = 120.585

            /**
             * 前面40位置
             */
            val zonex0 = 103.83300000000001
            val zoney0 = 120.385
            val zonex1 = 108.64999999999999
            val zoney1 = 120.585

            // For each lane x, the position box is a 0.2-wide strip centred on it. For example,
            // devx 102.62 gives x 102.52..102.72 and y 100.1..117.138, while the reference point
            // is (102.62, 116.508).
            for (devx in devs){
                val rule = Rule16ResetGoalWhenZoneBlocked().also { rule ->
                    rule.name = "巷道${DoubleExtension.format(devx,3)}"
                    rule.destx0 = devx
                    rule.desty0 = 116.508
                    rule.posx0 = devx-0.1
                    rule.posx1 = devx+0.1
                    rule.posy0 = 100.1
                    rule.posy1 = 117.13799999999999

                    // All generated rules share the same goal and zone boxes. Only the name,
                    // reference point and position strip vary per lane.
                    rule.goalx0 = goalx0
                    rule.goalx1 = goalx1
                    rule.goaly0 = goaly0
                    rule.goaly1 = goaly1

                    rule.zonex0 = zonex0
                    rule.zoney0 = zoney0
                    rule.zonex1 = zonex1
                    rule.zoney1 = zoney1
                    rule.maxchas = 3
                }
                rules.add(rule)
            }
            rules.forEach {
                println(GsonLib.toJson(it))
            }
        }
    }
}
