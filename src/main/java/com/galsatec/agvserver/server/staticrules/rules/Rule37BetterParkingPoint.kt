/*
 * Decides whether a vehicle is close enough to a goal point for that goal to be optimised into a
 * parking point inside a configured area. near chooses one of two tests: a distance in meters when
 * safepadding is null, or otherwise a box grown around the goal by the padding. xonly and yonly
 * narrow either test to one axis, and the other axis must then match within 0.1.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule37BetterParkingPoint: IHavingRuleinfo {
    companion object {
        val cachedlist = CachedRuleList("rule37",Rule37BetterParkingPoint::class.java)
    }

    override var ruleinfo: MapRules?=null
    var enabled: Boolean=false

    //这个调车区内的临时点自动化优化为可停靠点。
    var area: Rect2D = Rect2D().also{
        it.x0=0.0
        it.y0=0.0
        it.x1=999.0
        it.y1=999.0
    }

    //只允许原地调整X(并且禁止同行优化坐标)
    var xonly: Boolean=false
    //只允许原地调整Y(并且禁止同行优化坐标)
    var yonly: Boolean=false

    //默认小车到可停靠点2.2米内才允许优化为可停靠点!!!
    var safemeters: Double=2.2
    var safepadding: Padding2D?=null

    //默认false。true时候，后续有其它车正忙的话（去往该点，或者在该点上），也不会将他算为可停靠点
    var skipbusyroad: Boolean=false

    //给定车辆当前位置point，判断是否接近目标点goal
    fun near(point:PointModel, goal:PointModel): Boolean {
        val padding = safepadding
        if (padding==null) return nearByMeters(point, goal)
        return nearByPadding(padding,point,goal)
    }

    /**
     * Example with safemeters 2.2 and xonly set: a car at (10.0, 5.05) and a goal at (12.0, 5.0)
     * differ by 0.05 in y and 2.0 in x, so the car counts as near. With neither flag set, the
     * point-to-point distance is compared with safemeters instead.
     */
    private fun nearByMeters(carpos:PointModel, goal:PointModel): Boolean {
        val xdePos = Math.abs(carpos.x - goal.x)
        val ydePos = Math.abs(carpos.y - goal.y)
        // xonly is tested before yonly, so when both are true only the x test runs.
        return if (xonly) {
            ydePos <= 0.1 && xdePos <= safemeters
        } else if (yonly) {
            xdePos <= 0.1 && ydePos <= safemeters
        } else {
            val d = PointHelper.getPoint2PointDistance(carpos, goal)
            d <= safemeters
        }
    }

    //注意：padding是整体往目标点扩大，而不是目标点往padding里面收缩
    private fun nearByPadding(padding: Padding2D, carpos:PointModel, goal:PointModel): Boolean {
        val xdePos = Math.abs(carpos.x - goal.x)  //只是XOFFSET，和 minx,maxx无关
        val ydePos = Math.abs(carpos.y - goal.y)

        // Each padding side extends the box from the goal independently: l lowers x, r raises x, t
        // raises y and b lowers y. The box therefore need not be centred on the goal, and a zero
        // side lets the car sit only on or past the goal on that side.
        val minx = goal.x - padding.l
        val maxx = goal.x + padding.r
        val maxy = goal.y + padding.t
        val miny = goal.y - padding.b
        return if (xonly) {

            (ydePos <= 0.1 && minx <= carpos.x && carpos.x <= maxx)
        } else if (yonly) {
            (xdePos <= 0.1 && miny <= carpos.y && carpos.y <= maxy)
        } else {
            (minx <= carpos.x && carpos.x <= maxx) && (miny <= carpos.y && carpos.y <= maxy)
        }
    }
}
