/*
 * Describes rule entries that pair three rectangles (`pos`, `goal`, `friendgoal`) with a list of
 * directed paths identified by their endpoint coordinates. Callers test coordinates against each
 * rectangle through `Rect2D.covers`, and test a `PathModel` against a `PathInfo` through
 * `Point2D.matches` on both ends. The decision about when to apply the listed paths lies with
 * callers of these tests. The companion holds a `CachedRuleList` keyed by "rule27", and `main`
 * prints one sample entry as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/**
 * 在如下位置控制路径以防进出冲突
 */
class Rule27DisablePathsWhenOthersComing :IHavingRuleinfo {
    override var ruleinfo :MapRules? = null
    /**
     * Holds every configured entry. An empty list means there are no entries to test.
     */
    var items = arrayListOf<RuleDetail>()

    companion object {
        val cachedlist=CachedRuleList<Rule27DisablePathsWhenOthersComing>(
            ruleno="rule27",
            tclass= Rule27DisablePathsWhenOthersComing::class.java
        )
        @JvmStatic
        fun main(args: Array<String>) {
            // Sample entry: the path's `src` (103.933, 120.685) lies inside `pos`, since 101.221 ≤
            // 103.933 ≤ 104.033 and 120.585 ≤ 120.685 ≤ 120.785. The path leads to a lower y,
            // 119.97. The `friendgoal` box shares `pos`'s lower-left corner but reaches farther in
            // x, to 108.819.
            val t= Rule27DisablePathsWhenOthersComing()
            t.items.apply {
                add(Rule27DisablePathsWhenOthersComing.RuleDetail().apply {
                    name="LD01进出冲突"
                    pos = Rect2D().apply {
                        x0= 101.221
                        y0= 120.58500000000001
                        x1= 104.033
                        y1= 120.785
                    }
                    goal = Rect2D().apply{
                        x0=99.9
                        y0=99.9
                        x1=999.1
                        y1= 117.13799999999999
                    }
                    friendgoal = Rect2D().apply{
                        x0= 101.221
                        y0= 120.58500000000001
                        x1= 108.81899999999999
                        y1= 120.785
                    }
                    disablepaths = arrayListOf(PathInfo().apply {
                        src= Point2D().apply{
                            x = 103.933
                            y = 120.685
                        }
                        dst= Point2D().apply{
                            x = 103.933
                            y = 119.97
                        }
                    })
                })
            }
            println(GsonLib.toJson(t))
        }
    }
    class RuleDetail{
        /**
         * This default label is replaced whenever the data supplies a name.
         */
        var name : String?= "LD01进出冲突"
        /**
         * All three rectangles default to `Rect2D.emptyRect2D`, so unconfigured ones match only
         * what `covers` accepts for that value.
         */
        var pos = Rect2D.emptyRect2D
        var goal = Rect2D.emptyRect2D
        var friendgoal = Rect2D.emptyRect2D
        var disablepaths:ArrayList<PathInfo> = arrayListOf()
        fun isPositionMatches(x:Double,y:Double) = pos.covers(x,y)
        fun isGoalMatches(x:Double,y:Double) = goal.covers(x,y)
        fun isFriendGoalMatches(x:Double,y:Double) = friendgoal.covers(x,y)
    }
    class PathInfo{
        var src = Point2D.emptyPoint2D
        var dst = Point2D.emptyPoint2D
        /**
         * `src` is compared only with `path.src` and `dst` only with `path.dst`, so a path running
         * in the opposite direction does not match.
         */
        fun isPathMatches(path:PathModel) = src.matches(path.src.x,path.src.y)
                && dst.matches(path.dst.x,path.dst.y)
    }

}
