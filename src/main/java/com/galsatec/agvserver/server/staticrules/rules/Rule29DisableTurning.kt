/*
 * Describes rule 29, a list of items that each give a position, a turning point, entry directions
 * and leaving directions, used in static planning to bar turning. An item is tested by three
 * independent checks: isPositionMatches on coordinates, isComingMatches on the segment that enters
 * it, and isLeavingMatches on the path that leaves it. The checks share no state beyond the item's
 * own fields. The companion holds a CachedRuleList under the "rule29" key, and a main that builds
 * two sample items and round-trips them through JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/**
 * 规则29 不允许转弯的点(静态规划时使用)
 *
 */
class Rule29DisableTurning : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    //子项目
    var items: ArrayList<RuleItem> = ArrayList()

    override fun toString(): String {
        return "Rule29DisableTurning(ruleinfo=${ruleinfo}, items=${items})"
    }

    class RuleItem {
        var name: String? = null
        var pos = Point2D.emptyPoint2D

        //不允许转弯的点
        var turning = Point2D.emptyPoint2D

        //这些方向进入时不允许转弯
        var comingdirs: List<Int> = ArrayList()

        //转弯后朝这些方向离开
        var leavingdirs: List<Int> = ArrayList()

        /**
         * Inclusive box of ±0.1 around pos on each axis. With pos (100.0, 118.335), the point
         * (100.05, 118.4) matches and y0 = 118.5 does not.
         */
        fun isPositionMatches(x0: Double, y0: Double): Boolean {
            if (x0 <= pos.x + 0.1 && pos.x - 0.1 <= x0) {
                if (y0 <= pos.y + 0.1 && pos.y - 0.1 <= y0) {
                    return true
                }
            }
            return false
        }

        fun isComingMatches(from: PointModel, to: PointModel): Boolean {
            // The entry angle is worked out from the two points, so only their direction matters,
            // not the segment's length.
            val a0 = PointHelper.getP2PAngle(from.x, from.y, to.x, to.y)
            // The angular distance, either side, between the entry angle and a listed direction
            // must be 5 degrees or less. An empty list never matches.
            return comingdirs.any {
                val a = it
                // Negative list values work because the difference is normalized. An entry angle
                // of 268 minus -90 gives 358, which lies within 5 of a full turn.
                val d = PointHelper.normalize_degree_0to360(a0 - a)
                d <= 5 || d >= 355
            }
        }

        /**
         * Uses the same 5-degree window as isComingMatches, but against the path's own angle
         * field. An empty leavingdirs never matches.
         */
        fun isLeavingMatches(path: PathModel): Boolean {
            return leavingdirs.any {
                val a = it
                val d = PointHelper.normalize_degree_0to360(path.angle - a)
                d <= 5 || d >= 355
            }
        }

        override fun toString(): String {
            return "RuleItem(name=${name}, pos=${pos}, turning=${turning}, comingdirs=${comingdirs}, leavingdirs=${leavingdirs})"
        }

    }

    companion object {
        /**
         * One cache per class, built with the "rule29" key and this class as the target type.
         */
        val cachedlist = CachedRuleList("rule29", Rule29DisableTurning::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            val rule = Rule29DisableTurning()
            val item = RuleItem()
            item.name = "LD01禁止绕行1"
            item.pos = Point2D().apply {
                x = 100.0
                y = 118.335
            }
            item.comingdirs = listOf(90,180,-90)
            item.turning =  Point2D().apply {
                x = 100.0
                y = 119.470
            }
            item.leavingdirs = listOf(0)
            rule.items.add(item)

            val item2 = RuleItem()
            item2.name = "LD01禁止绕行2"
            item2.pos = Point2D().apply {
                x = 100.0
                y = 118.835
            }
            item2.comingdirs = listOf(90,-90)
            item2.turning =  Point2D().apply {
                x = 100.0
                y = 119.470
            }
            item2.leavingdirs = listOf(0)
            rule.items.add(item2)
            val json = GsonLib.toJson(rule)
            println(json)

            val three = GsonLib.toObject(json, Rule29DisableTurning::class.java)
            println(three)
        }
    }
}
