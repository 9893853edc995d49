/*
 * Defines forced driving lanes as map bands and tests whether a point or a path lies on one. An
 * XRoadway lists lane x-coordinates that apply within a y range. A YRoadway lists lane
 * y-coordinates that apply within an x range. A hit returns the matched lane coordinate, and 0.0
 * means no hit. The main method prints a sample rule as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import kotlin.math.abs

//定义某几排是强制行驶通道
class Rule64RoadwayList : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var name: String? = "巷道定义"

    interface IRoadwayArea {
        fun hit(path: PathModel): Double
        fun hit(point: PointModel): Double
        fun hit(x: Double, y: Double): Double
    }

    data class XRoadway(var xarray: List<Double>, var y0: Double, var y1: Double) : IRoadwayArea {
        override fun hit(path: PathModel): Double {
            // The source point is tried first and the destination is the fallback, so a path that
            // touches a lane at either end counts; when both ends hit, the source's lane wins.
            return hit(path.src).let { if (it > 0.0) it else hit(path.dst).let { x2 -> if (x2 > 0.0) x2 else 0.0 } }
        }

        override fun hit(point: PointModel): Double {
            return hit(point.x, point.y)
        }

        override fun hit(x: Double, y: Double): Double {
            return if (y0 <= y && y <= y1) {
                // Returns the first lane within 0.1 of x, in list order. For example, x=102.65 and
                // y=110 against the sample in main return 102.62, while y=99 returns 0.0.
                xarray.firstOrNull { abs(it - x) <= 0.1 } ?: 0.0
            } else 0.0
        }
    }

    data class YRoadway(var yarray: List<Double>, var x0: Double, var x1: Double) : IRoadwayArea {
        override fun hit(path: PathModel): Double {
            return hit(path.src).let { if (it > 0.0) it else hit(path.dst).let { x2 -> if (x2 > 0.0) x2 else 0.0 } }
        }

        override fun hit(point: PointModel): Double {
            return hit(point.x, point.y)
        }

        /**
         * Same as XRoadway with the axes swapped: x must lie in [x0, x1], and y is matched against
         * yarray.
         */
        override fun hit(x: Double, y: Double): Double {
            return if (x0 <= x && x <= x1) {
                yarray.firstOrNull { abs(it - y) <= 0.1 } ?: 0.0
            } else 0.0
        }
    }

    var xlist: List<XRoadway> = emptyList()
    var ylist: List<YRoadway> = emptyList()

    companion object {
        val cachedlist = CachedRuleList("rule64", Rule64RoadwayList::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            val obj = Rule64RoadwayList().apply {
                this.name = "申四巷道"
                this.xlist = listOf(
                    XRoadway(
                        listOf(
                            100.0, 102.62, 105.24, 107.86, 109.17,
                            111.79, 114.41, 117.03, 118.88, 120.73,
                            123.35, 125.97, 128.59, 130.44, 133.06, 135.68, 138.34
                        ), 100.1, 118.235
                    )
                )
            }
            val s = GsonLib.toJson(obj)
            println(s)
        }
    }
}
