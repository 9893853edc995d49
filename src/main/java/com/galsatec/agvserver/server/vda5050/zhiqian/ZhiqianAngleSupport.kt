/*
 * Converts degree headings to radians rounded to four decimals for zhiqian commands, and compares
 * headings around the circle so that a nearly equal target can reuse a reference angle.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.rcs.PointHelper
import kotlin.math.PI
import kotlin.math.abs

/**
 * 智千（zhiqian）**弧度**角度换算，结果保留 4 位小数。
 */
object ZhiqianAngleSupport {

    private const val SAME_HEADING_EPS_RAD: Double = 0.001

    fun targetHeadingRad(targetHeadingDeg: Double): Double {
        val norm = PointHelper.normalize_degree_m180to180(targetHeadingDeg)
        return Math.rint(Math.toRadians(norm) * 10000.0) / 10000.0
    }

    /** 与参考朝向等效 → 沿用 referenceRad；否则返回 targetRad */
    fun alignAbsoluteThetaRad(targetRad: Double, referenceRad: Double): Double {
        val delta = shortestDeltaRad(referenceRad, targetRad)
        // The 0.001 rad tolerance absorbs the four-decimal rounding: for target -3.1416 and
        // reference 3.1416 the wrapped delta is about -0.000015, so 3.1416 is returned.
        return if (abs(delta) < SAME_HEADING_EPS_RAD) referenceRad else targetRad
    }

    fun shortestDeltaRad(fromRad: Double, toRad: Double): Double {
        var d = toRad - fromRad
        // Wraps the difference into (-π, π]; for example, going from 3.1 to -3.1 gives -6.2, which
        // becomes about 0.083.
        while (d > PI) d -= 2 * PI
        while (d <= -PI) d += 2 * PI
        return d
    }

    /**
     * Unlike targetHeadingRad, this skips normalization, so 270 gives 4.7124 rather than a
     * negative angle.
     */
    fun shelveOrientationRad(orientationDeg: Int): Double =
        Math.rint(Math.toRadians(orientationDeg.toDouble()) * 10000.0) / 10000.0

    fun revolveYawRad(revolveYawDeg: Double): Double = targetHeadingRad(revolveYawDeg)
}
