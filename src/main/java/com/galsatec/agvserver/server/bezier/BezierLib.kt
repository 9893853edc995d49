package com.galsatec.agvserver.server.bezier

import com.galsatec.agvserver.server.model.CurvePoint
import kotlin.math.hypot

/**
 * Cubic Bezier helpers for the simulation (CurvePathEx, SimulationRobotService): p0 -- c0 -- c1 -- p1.
 */
object BezierLib {

    /**
     * Number of segments behind length(); the same as the split(..., 100) the simulation walks, so
     * the travelled distance never runs past the last sample.
     */
    private const val LENGTH_SEGMENTS = 100

    /**
     * Arc length, measured along the polyline of split(p0, c0, c1, p1, 100).
     */
    fun length(p0: CurvePoint, c0: CurvePoint, c1: CurvePoint, p1: CurvePoint): Double {
        // The last sample's third element is the total. With n = 100 it is the sum of 100 chord
        // lengths, never more than the true arc length.
        return split(p0, c0, c1, p1, LENGTH_SEGMENTS).last()[2]
    }

    /**
     * n+1 samples at t = i/n, each [x, y, cumulative length from p0 along the samples].
     */
    fun split(p0: CurvePoint, c0: CurvePoint, c1: CurvePoint, p1: CurvePoint, n: Int): List<DoubleArray> {
        val list = ArrayList<DoubleArray>(n + 1)
        var len = 0.0
        for (i in 0..n) {
            // With n = 0 this is 0/0, so t is NaN and the single sample is NaN.
            val t = i.toDouble() / n
            val u = 1 - t
            // These weights always sum to 1, so t = 0 gives p0 exactly and t = 1 gives p1 exactly.
            val a = u * u * u
            val b = 3 * u * u * t
            val c = 3 * u * t * t
            val d = t * t * t
            val x = a * p0.x + b * c0.x + c * c1.x + d * p1.x
            val y = a * p0.y + b * c0.y + c * c1.y + d * p1.y
            if (i > 0) {
                // Each step adds the chord from the previous sample, so sample 0 always carries
                // length 0.
                val prev = list[i - 1]
                len += hypot(x - prev[0], y - prev[1])
            }
            list.add(doubleArrayOf(x, y, len))
        }
        return list
    }
}
