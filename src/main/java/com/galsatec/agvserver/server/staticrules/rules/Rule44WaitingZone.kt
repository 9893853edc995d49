package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 潜伏放料口的等候区
 *
 */
class Rule44WaitingZone : IHavingRuleinfo {


    override var ruleinfo: MapRules? = null

    /**
     * File :
    rule44.config.json
    {
    "rulelist": [
    {
    "name": "LD03等候区",
    "goal": {
    "left": 5,
    "right": 15,
    "top": 15.0,
    "bottom": 27
    },
    "bizlist": [
    52
    ],
    "waitingPoint": {
    "x": 8.193,
    "y": 26.876
    },
    "waitingarea": {
    "left": 5.69,
    "right": 15.89,
    "top": 27,
    "bottom": 39.96
    }
    }
    ]
    }
     */
    var rulelist = listOf<RuleItem>()


    /**
     * Every field has a default so that JSON entries may omit keys; values not given fall back to
     * these.
     */
    data class RuleItem(
        /**
         * 规则名称，只是方便区分，没有实际业务
         */
        var name: String = "LD03等候区",
        /**
         * 目标范围
         */
        var goal: Rect2D = Rect2D.emptyRect2D,

        /**
         * robot所在的位置
         */
        var position: Rect2D = Rect2D.emptyRect2D,

        /**
         * 等候区，也就是只要AGV停在等候区内（不必是等待点）都觉得是OK
         */
        var waitingarea: Rect2D = Rect2D.emptyRect2D,


        /**
         * 当AGV在繁忙的道路时，就跳过，不急着走过去，等下一次自动重新调用decide.
         */
        var skipbusyroad: Boolean = false,


        /**
         * true表示X轴优先处理，也就是X坐标更接近waitingpoint.x的排前面。
         * false则是Y轴优先，也就是Y坐标更接近waitingpoint.y的排前面。
         *
         */
        var xfirst: Boolean = true,


        /**
         * if xdesc==true: The smaller the X-axis value of a waiting point is, the higher the priority its nearest set of AGVs is.
         */
        var xdesc: Boolean = false,


        /**
         * if ydesc==true: The bigger the Y-axis value of a waiting point is, the higher the priority its nearest set of AGVs is.
         */
        var ydesc: Boolean = true,

        /**
         * 走过去时的优先值。
         */
        var priority: Int = TaskPriorityCode.lower.code,


        /**
         * 等待点。这是指定一个位置，AGV可以停在这里等待取料。
         */
        var waitingPoint: Point2D = Point2D.emptyPoint2D,


        /**
         * 按哪些业务目的地来匹配。
         * 触发条件：业务类型匹配 and 目的地在 goal 区域内。
         */
        var bizlist: List<Int> = emptyList()
    ) {

        /**
         * 是否匹配 目的地
         */
        fun isGoalMatches(x: Double, y: Double): Boolean {
            // Unlike position, goal has no empty fallback: whether an empty goal matches is left
            // to Rect2D.covers.
            return this.goal.covers(x, y)
        }

        /**
         * 是否匹配机器人的位置
         */
        fun isPositionMatches(x: Double, y: Double): Boolean = position.isEmpty() || position.covers(x, y)

        // An empty bizlist matches no business type at all, so a rule without bizlist never
        // triggers.
        fun isBizMatches(biz: Int): Boolean {
            return bizlist.isNotEmpty() && bizlist.contains(biz)
        }

        /**
         * 判断是否包含机器人的x, y位置.
         * 如果waitingarea不为空，就看waitingarea是否包含
         * 否则就看waitingPoint是否 == x,y
         */
        fun covers(x: Double, y: Double): Boolean {
            // A non-empty waitingarea takes precedence, so once an area is set the waitingPoint is
            // never consulted, even when the point itself lies outside that area.
            if (!waitingarea.isEmpty()) {
                return waitingarea.covers(x, y)
            } else if (waitingPoint.matches(x, y)) {
                return true
            }
            return false

        }
    }


    companion object {
        /**
         * Shared per-scene cache of rule44 configurations; instances of this class are what it
         * holds.
         */
        val cachedlist = CachedRuleList("rule44", Rule44WaitingZone::class.java)
    }
}
