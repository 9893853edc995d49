/*
 * Describes rectangular areas given as "巷道" entries, each with a "far" point, and finds which one
 * holds a coordinate. `hits` on the outer class walks `items` in list order and returns the first
 * `RoadwayInfo` whose box contains the point, or null when none does. The companion holds a
 * `CachedRuleList` keyed by "rule26" and the class token. `main` only builds a sample list and
 * prints it as JSON through `GsonLib`, which shows the shape the rule data takes.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/**
 * 巷道范围规则 hits 返回坐标所在的巷道
 *
 * 已废弃 建议启用'rule38自适应方向锁策略' 免巷道配置
 */
@Deprecated("""已废弃 建议启用'rule38自适应方向锁策略' 免巷道配置""")
class Rule26PickingFromFarGoalInRoadway : IHavingRuleinfo {
    /**
     * Required by `IHavingRuleinfo`; it starts null and nothing in this class assigns it.
     */
    override var ruleinfo :MapRules? = null
    /**
     * Order matters: the outer `hits` returns the earliest matching entry, so where boxes overlap,
     * the one listed first wins. An empty list makes every lookup return null.
     */
    var items = arrayListOf<RoadwayInfo>()

    companion object {
        // Ties the rule number "rule26" to this class so the cached list can produce instances of
        // this type.
        val cachedlist=CachedRuleList<Rule26PickingFromFarGoalInRoadway>(
            ruleno="rule26",
            tclass= Rule26PickingFromFarGoalInRoadway::class.java
        )

        @JvmStatic
        fun main(args: Array<String>) {
            // Builds eleven sample entries. Each box is 0.2 wide in x and centred on its `farx`,
            // and all share the y range 101.71 to 117.138. Each far point sits inside its own box,
            // 0.1 above `y0` (101.81 − 101.71).
            val t= Rule26PickingFromFarGoalInRoadway()
            t.items.apply {
                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道100.000"
                    x0=99.9
                    y0= 101.71000000000001
                    x1=100.1
                    y1= 117.13799999999999
                    farx = 100.0
                    fary = 101.81
                })
                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道102.620"
                    x0=102.52000000000001
                    y0= 101.71000000000001
                    x1=102.72
                    y1= 117.13799999999999
                    farx = 102.62
                    fary = 101.81
                })
                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道105.240"
                    x0=105.14
                    y0= 101.71000000000001
                    x1=105.33999999999999
                    y1= 117.13799999999999
                    farx = 105.24
                    fary = 101.81
                })
                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道107.860"
                    x0=107.76
                    y0= 101.71000000000001
                    x1=107.96
                    y1= 117.13799999999999
                    farx = 107.86
                    fary = 101.81
                })
                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道109.170"
                    x0=109.07000000000001
                    y0= 101.71000000000001
                    x1=109.27
                    y1= 117.13799999999999
                    farx = 109.17
                    fary = 101.81
                })
                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道111.790"
                    x0=111.69000000000001
                    y0= 101.71000000000001
                    x1=111.89
                    y1= 117.13799999999999
                    farx = 111.79
                    fary = 101.81
                })
                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道114.410"
                    x0=114.31
                    y0= 101.71000000000001
                    x1=114.50999999999999
                    y1= 117.13799999999999
                    farx = 114.41
                    fary = 101.81
                })
                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道117.030"
                    x0=116.93
                    y0= 101.71000000000001
                    x1=117.13
                    y1= 117.13799999999999
                    farx = 117.03
                    fary = 101.81
                })

                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道118.880"
                    x0=118.78
                    y0= 101.71000000000001
                    x1=118.97999999999999
                    y1= 117.13799999999999
                    farx = 118.88
                    fary = 101.81
                })
                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道120.730"
                    x0=120.63000000000001
                    y0= 101.71000000000001
                    x1=120.83
                    y1= 117.13799999999999
                    farx = 120.73
                    fary = 101.81
                })
                add(Rule26PickingFromFarGoalInRoadway.RoadwayInfo().apply {
                    name="巷道123.350"
                    x0=123.25
                    y0= 101.71000000000001
                    x1=123.44999999999999
                    y1= 117.13799999999999
                    farx = 123.35
                    fary = 101.81
                })
            }
            // The printed JSON includes the `items` list and whatever `GsonLib` emits for the null
            // `ruleinfo`.
            println(GsonLib.toJson(t))
        }
    }

    /**
     * One axis-aligned box from (`x0`, `y0`) to (`x1`, `y1`), plus a separate far point (`farx`,
     * `fary`) that the box test never reads.
     */
    class RoadwayInfo{
        var name : String?= null
        var x0 = 0.0
        var y0 = 0.0
        var x1 = 0.0
        var y1 = 0.0
        var farx = 0.0
        var fary = 0.0

        /**
         * Both bounds are inclusive closed ranges, so a point on an edge counts. If `x0` > `x1` or
         * `y0` > `y1`, the range is empty and nothing hits. Example: (100.0, 110.0) hits
         * "巷道100.000" because 99.9 ≤ 100.0 ≤ 100.1 and 101.71 ≤ 110.0 ≤ 117.138. By contrast, x =
         * 100.2 falls in the gap before 102.52 and matches no sample entry.
         */
        fun hits(x:Double,y:Double): Boolean {
            return (x in x0..x1 && y in y0..y1)
        }
    }
    /**
     * Returns the matching `RoadwayInfo` itself rather than a flag, so callers can read its `name`
     * and far point.
     */
    fun hits(x:Double,y:Double) = items.firstOrNull { it.hits(x,y) }
}
