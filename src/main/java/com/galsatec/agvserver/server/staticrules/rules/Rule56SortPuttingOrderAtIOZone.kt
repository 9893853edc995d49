/*
 * Holds a rule56 sort setting for putting orders inside one zone, with one direction switch per
 * criterion, and turns raw values into sort keys. Each key function returns 0 when its switch is
 * 0, the value itself when it is 1, and the negated value for any other switch, so all keys can be
 * compared in a single direction. main builds sample rules for three zones and prints them as
 * JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import kotlin.jvm.JvmStatic

/**
 * 出入口放货点按照 货物的高度/距离出入口的距离/高度2/料号/货物ID 进行排序
 */
class Rule56SortPuttingOrderAtIOZone: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var name: String?=null
    /**
     * 区域左上角坐标,右下角坐标
     */
    var zone: Rect2D = Rect2D.emptyRect2D

    /**
     * 高度 0 不做排序 1:由下至上 2:由上至下
     */
    var by_height:Int=0

    /**
     * 距离出入口的距离
     * 0不做排序,1:由近至远 2:由远至近
     */
    var by_distance:Int=0

    /**
     * 高度2,由粗加工运过来时的放货高度 不考虑吸盘升降画的高度
     * 0不做排序 ,1:由下至上 2:由上至下
     */
    var by_height2:Int=0

    /**
     * 按照料号排序,0:不排序 1:高->低 2:低->高
     */
    var by_itemno:Int =0

    var by_itemid:Int=0

    /**
     * For example, by_height 2 and h 3.5 give -3.5, so under an ascending comparison the higher
     * good comes first. A switch of 0 makes every height tie.
     */
    fun height(h:Double)=when(by_height){
        0 ->0.0
        1 ->h
        else -> -h
    }

    fun height2(h:Double)=when(by_height2){
        0 ->0.0
        1 ->h
        else ->-h
    }

    fun distance(d:Double) = when(by_distance){
        0 ->0.0
        1 ->d
        else ->-d
    }

    fun itemno(n:Int) = when(by_itemno){
        0 ->0
        1 ->n
        else ->-n
    }

    fun itemid(n:Long) = when(by_itemid){
        0 ->0L
        1 ->n
        else ->-n
    }

    override fun toString(): String {
        return "Rule56SortPuttingOrderAtIOZone(name=$name, zone=$zone, by_height=$by_height, by_distance=$by_distance, by_height2=$by_height2, by_itemno=$by_itemno, by_itemid=$by_itemid)"
    }

    companion object{
        val cachedlist = CachedRuleList("rule56",Rule56SortPuttingOrderAtIOZone::class.java)



        @JvmStatic
        fun main(args:Array<String>){
            // A local row type, so that each zone's name and corners can be destructured in the
            // loop below.
            data class XX(
                val name:String,
                val x0:Double,
                val x1:Double,
                val y0:Double,
                val y1:Double,
            )

            val zones = listOf(
                XX("LD01",99.900   ,	100.100	,	122.84700000000001	,	124.637),
                XX("LD02",	101.221	,	103.011	,	120.58500000000001	,	120.785),
                XX("LD03",	140.750	,	140.950	,	121.617	,	122.877),
            )

            // Every generated rule sets switch 1 for height, distance, item number and item id,
            // and leaves by_height2 at 0, so that key is always 0.
            zones.forEach { (name, x0, x1, y0, y1) ->
                val rule = Rule56SortPuttingOrderAtIOZone()
                rule.name = "${name}放货排序"
                rule.zone = Rect2D().also {
                    it.x0 = x0
                    it.x1 = x1
                    it.y0 = y0
                    it.y1 = y1
                }

                //--按照货物高度从下层到上层进行搬运
                rule.by_height=1

                //--按照离出入口点的距离进行排序
                rule.by_distance=1

                //--按照料号 从高到低放, 1:高->低 2:低->高
                rule.by_itemno = 1

                //--按照货物ID从大到小排序,货物ID排序 1:高->低 2:低->高
                rule.by_itemid = 1

                println(GsonLib.toJson(rule))
            }



        }
    }
}
