/*
 * Describes a rule52 entry that pairs a rectangular area with a list of business flags. Its checks
 * test a position against the area and a flag against the list. Instances are shared through a
 * CachedRuleList, and main only prints sample JSON rule entries.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import com.galsatec.common.objects.Tuple3
import kotlin.jvm.JvmStatic

class Rule52PrioritizedTakingOrder: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var name: String?="回库运单优先"

    /**
     * 区域左上角坐标,右下角坐标
     */
    var area: Rect2D = Rect2D.emptyRect2D

    var bizlist:List<Int> = emptyList()

    var byDistance:Boolean=false

    fun isPositionMatches(x:Double,y:Double) = area.covers(x,y)
    /**
     * An empty bizlist matches no flag.
     */
    fun isBizflagMatches(bizflag:Int):Boolean = bizflag in bizlist
    companion object{
        val cachedlist = CachedRuleList("rule52",Rule52PrioritizedTakingOrder::class.java)

        @JvmStatic
        fun main(args:Array<String>){
            //各巷道原点对应的marker出口坐标
            val roads= listOf(
                Tuple3("B6RK01回库",118.450,3201),
                Tuple3("B6RK02回库",115.780,3202),
                Tuple3("C6RK01回库",110.480,3301),
                Tuple3("D6RK01回库",102.620,3401),
            )

            // Each entry yields one rule whose area spans x from 90.0 to 99.85 and a band 0.1
            // either side of the given y; for example, y 118.450 gives y0 118.35 and y1 118.55.
            roads.forEach { (name, y, biz) ->
                val rule = Rule52PrioritizedTakingOrder()
                rule.name = name
                val area = Rect2D()
                area.x0=  90.0
                area.x1 = 99.85
                area.y0 = y - 0.1
                area.y1 = y + 0.1
                rule.area = area
                rule.bizlist = listOf(biz)

                val json = GsonLib.toJson(rule)
                println(json)
            }

        }
    }
}
