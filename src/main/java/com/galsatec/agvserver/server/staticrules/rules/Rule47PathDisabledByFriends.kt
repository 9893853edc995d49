/*
 * Defines rules that each mark one directed path, from a point to another point, as disabled when
 * this robot stands in one area and another robot or its load stands in a second area. Each
 * RuleItem answers three separate match questions: its own position, its own robot ID and the
 * other robot's position. An empty area or ID list makes that check match everything. The
 * companion holds one shared CachedRuleList, and main only builds example rule sets and prints
 * their JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

//x,y表示当前robot站位，当前robot的两个途经点，当x,y在from附近（myarea）时，如果另一个机器人或其货物站在friendarea,则将from至to的路径认为是无效
class Rule47PathDisabledByFriends : IHavingRuleinfo {
    /**
     * Required by IHavingRuleinfo; nothing in this class sets it, so it stays null until other
     * code assigns it.
     */
    override var ruleinfo: MapRules? = null

    //规则列表
    var rulelist = mutableListOf<RuleItem>()

    //一条规则
    data class RuleItem(
        var name: String = "rule47.item",
        var myarea: Rect2D = Rect2D.emptyRect2D,   //x,y只有在myarea内才会检查这条规则，如果myarea是empty的，则计算所有x,y
        var myid: List<Long> = listOf(),//本机器人的ID,如果为空，则检查所有的机器人
        var from: Point2D = Point2D.emptyPoint2D,
        var to: Point2D = Point2D.emptyPoint2D,
        var friendarea: Rect2D = Rect2D.emptyRect2D,   //朋友的坐标只有在friendarea内才是无效的转向点
    ){
        // An empty myarea matches every position, so such a rule is checked wherever the robot is.
        fun isPositionMatches(x: Double, y: Double):Boolean{
            return myarea.isEmpty() || myarea.covers(x, y)
        }
        // Example: myid = [3, 7] matches only 3 and 7; an empty list matches every robot, as in
        // all items built in main.
        fun isRobotIDMatches(id:Long):Boolean{
            return myid.isEmpty() || myid.contains(id)
        }
        // Same empty-means-all rule as isPositionMatches, applied to the other robot's or load's
        // position.
        fun isFriendMatches(x:Double,y:Double):Boolean{
            return friendarea.isEmpty() || friendarea.covers(x,y)
        }
    }
    companion object {
        val cachedlist = CachedRuleList<Rule47PathDisabledByFriends>("rule47", Rule47PathDisabledByFriends::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            // Builds a rule set and prints it through GsonLib.toJson; nothing is added to
            // cachedlist.
            Rule47PathDisabledByFriends().apply {
                // friendarea spans from.x ± 1.1 (126.815 to 129.015), while myarea is a band 0.2
                // high centred on from.y = 119.47.
                rulelist.add(
                    RuleItem(
                    name="IBOX03/04出口中",
                    myarea = Rect2D().apply { x0 = 116.93; x1 = 138.44; y0 = 119.37; y1 = 119.57 },
                    from = Point2D().apply { x = 127.915; y = 119.47 },
                    to = Point2D().apply { x = 127.915; y = 118.335 },
                    friendarea = Rect2D().apply { x0 = 126.81500000000001; x1 = 129.01500000000001; y0 = 117.235; y1 = 119.43499999999999 }
                ))
            }.also {
                println(
                    GsonLib.toJson(it)
                )
            }
            Rule47PathDisabledByFriends().apply {
                // A myarea of 0 to 999 on both axes makes position matching true for all these
                // coordinates; friendarea is from.y ± 0.1 and ends at x = 99.85, 0.15 short of
                // from.x.
                rulelist.add(
                    RuleItem(
                    name="JLJ左出库115.78",
                    myarea = Rect2D().apply { x0 = 0.0; x1 = 999.0; y0 = 0.0; y1 = 999.0 },
                    from = Point2D().apply { x = 100.0; y = 115.78 },
                    to = Point2D().apply { x = 100.0; y = 116.28 },
                    friendarea = Rect2D().apply { x0 = 90.0; x1 = 99.85; y0 = 115.68; y1 = 115.88 }
                ))
                // Same endpoints reversed with the same friendarea, so both directions between y
                // 115.78 and 116.28 depend on one condition; duplicate names are allowed.
                rulelist.add(
                RuleItem(
                    name="JLJ左出库115.78",
                    myarea = Rect2D().apply { x0 = 0.0; x1 = 999.0; y0 = 0.0; y1 = 999.0 },
                    from = Point2D().apply { x = 100.0; y = 116.28 },
                    to = Point2D().apply { x = 100.0; y = 115.78 },
                    friendarea = Rect2D().apply { x0 = 90.0; x1 = 99.85; y0 = 115.68; y1 = 115.88 }
                ))
            }.also {
                println(
                    GsonLib.toJson(it)
                )
            }
            // Same two-direction pattern shifted to y = 110.48, with friendarea from 110.38 to
            // 110.58.
            Rule47PathDisabledByFriends().apply {
                rulelist.add(
                    RuleItem(
                    name="JLJ左出库110.48",
                    myarea = Rect2D().apply { x0 = 0.0; x1 = 999.0; y0 = 0.0; y1 = 999.0 },
                    from = Point2D().apply { x = 100.0; y = 110.48 },
                    to = Point2D().apply { x = 100.0; y = 110.98 },
                    friendarea = Rect2D().apply { x0 = 90.0; x1 = 99.85; y0 = 110.38000000000001; y1 = 110.58 }
                ))
                rulelist.add(
                RuleItem(
                    name="JLJ左出库110.48",
                    myarea = Rect2D().apply { x0 = 0.0; x1 = 999.0; y0 = 0.0; y1 = 999.0 },
                    from = Point2D().apply { x = 100.0; y = 110.98 },
                    to = Point2D().apply { x = 100.0; y = 110.48 },
                    friendarea = Rect2D().apply { x0 = 90.0; x1 = 99.85; y0 = 110.38000000000001; y1 = 110.58 }
                ))
            }.also {
                println(
                    GsonLib.toJson(it)
                )
            }
            // Third pair at y = 102.62; friendarea again spans from.y ± 0.1.
            Rule47PathDisabledByFriends().apply {
                rulelist.add(
                    RuleItem(
                    name="JLJ左出库102.62",
                    myarea = Rect2D().apply { x0 = 0.0; x1 = 999.0; y0 = 0.0; y1 = 999.0 },
                    from = Point2D().apply { x = 100.0; y = 102.62 },
                    to = Point2D().apply { x = 100.0; y = 103.12 },
                    friendarea = Rect2D().apply { x0 = 90.0; x1 = 99.85; y0 = 102.52000000000001; y1 = 102.72 }
                ))
                rulelist.add(
                RuleItem(
                    name="JLJ左出库102.62",
                    myarea = Rect2D().apply { x0 = 0.0; x1 = 999.0; y0 = 0.0; y1 = 999.0 },
                    from = Point2D().apply { x = 100.0; y = 103.12 },
                    to = Point2D().apply { x = 100.0; y = 102.62 },
                    friendarea = Rect2D().apply { x0 = 90.0; x1 = 99.85; y0 = 102.52000000000001; y1 = 102.72 }
                ))
            }.also {
                // Last of four separate printouts, each one JSON object holding one rule set.
                println(
                    GsonLib.toJson(it)
                )
            }
        }
    }
}
