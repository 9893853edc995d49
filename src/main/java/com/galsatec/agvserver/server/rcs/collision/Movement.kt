package com.galsatec.agvserver.server.rcs.collision

import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.common.strings.DoubleExtension.format
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object Movement {
    /**
     * Judge the delta-flag (x1-x0).
     *
     * @return 0, 1, -1
     */
    fun getDeltaFlag(x0: Double, x1: Double): Int {
        val dx = x1 - x0
        // Moves inside the robot position tolerance count as no movement, returning 0 rather than
        // a sign.
        return if (abs(dx) <= RobotTolerance.MaxXY.value) 0 else (if (dx > 0.0) 1 else -1)
    }

    /**
     * Real roots of a*x^2+b*x+c=0, or null when the discriminant is negative; the larger root
     * comes first when a>0.
     */
    fun getEqualRoots(a: Double, b: Double, c: Double): DoubleArray? {
        assert(a != 0.0)
        val b2 = b.pow(2.0)
        val ac4 = 4 * a * c
        if (b2 < ac4) {
            return null
        }

        val delta = sqrt(b2 - ac4)
        return doubleArrayOf(
            (-b + delta) / (2 * a),
            (-b - delta) / (2 * a)
        )
    }

    fun getMotionCase(totalmeters: Double, vmax: Double, vacc: Double, vnow: Double): MotionCase {
        assert(totalmeters > 0.0)
        assert(vmax > 0.0)
        assert(vacc > 0.0)
        // Current speed is clamped into [0, vmax] before any case test.
        val v0 = if (vnow < 0.0) 0.0 else if (vnow > vmax) vmax else vnow

        // 1. case dec  if v0-vnow > 0, judge totalmeters ?= deltavk/2 * tdec
        if (v0 > 0.0) {
            val tnow = v0 / vacc
            val snow = v0 * tnow / 2
            // check inflection point
            if (snow >= totalmeters) {
                return MotionCase.Dec
            }
        }

        // 2. case hor-dec  if vnow ~== vmax, judge totalmeters ?= deltavk/2 * tdec
        if (v0 >= vmax - 0.01) {
            val tdec = v0 / vacc // t = v0/vacc, means start decelerating until equal
            val sdec = v0 * tdec / 2
            // check inflection point
            if (sdec <= totalmeters) {
                return MotionCase.HorDec
            }
        }

        // 3. case inc-dec, if vnow<vmax, judge totalmeters ?> deltavk/2 * tdec
        if (v0 <= vmax) {
            val tdec = v0 / vacc
            if (v0 * tdec / 2 < totalmeters) {
                val a = 2.0
                val b = 0.0
                // From v1^2 - v0^2 = 2*vacc*s1 and v1^2 = 2*vacc*s2 with s1+s2 = total, 2*v1^2 =
                // v0^2 + 2*total*vacc; the peak v1 is the positive root.
                val c: Double = -v0.pow(2.0) - 2 * totalmeters * vacc
                val roots = getEqualRoots(a, b, c)
                if (roots != null) {
                    // A peak above vmax means the robot must cruise, so the profile falls to
                    // IncHorDec.
                    val d1 = roots.filter { it >= v0 && it <= vmax }.firstOrNull()
                    if (d1 != null) {
                        return MotionCase.IncDec
                    }
                }
            }
        }

        // 4. case inc-hor-dec
        if (vmax * (vmax / vacc) / 2 <= totalmeters) {
            return MotionCase.IncHorDec
        }

        return MotionCase.Unknown
    }

    /**
     * Calculate total time for remaining path which not considered collision detection.
     *
     * @return must >= 0 if path-moving needed, since totalmeters > 0
     */
    fun getTotalSeconds(totalmeters: Double, vmax: Double, vacc: Double, vnow: Double = 0.0): Double {
        assert(totalmeters > 0.0)
        assert(vmax > 0.0)
        assert(vacc > 0.0) // keep >0 for possible time-consuming
        val v0 = if (vnow < 0.0) 0.0 else if (vnow > vmax) vmax else vnow
        // Any case failing its own re-check below falls through to the final exception.
        val motionCase = getMotionCase(totalmeters, vmax, vacc, v0)
        when (motionCase) {
            MotionCase.Unknown -> {
                throw IllegalArgumentException("unknown motion case: totalmeters=" + totalmeters.format(3) +
                        ", vmax=" + vmax.format(3) + ", vacc=" + vacc.format(3) + ", v0=" + v0.format(3))
            }
            MotionCase.Dec -> {
                // 1. case dec  if v0-vnow > 0, judge totalmeters ?= deltavk/2 * tdec
                val tnow = v0 / vacc
                val snow = v0 * tnow / 2
                if (snow >= totalmeters) {
                    return tnow
                }
            }
            MotionCase.HorDec -> {
                // 2. case hor-dec  if vnow ~== vmax, judge totalmeters ?= deltavk/2 * tdec
                val tdec = v0 / vacc // t = v0/vacc, means start decelerating until equal
                val sdec = v0 * tdec / 2
                if (sdec <= totalmeters) {
                    // Time at cruise speed before braking, e.g. 5 m at 1.0 m/s with 3.33 m braking
                    // gives 1.67 s plus 6.67 s.
                    val tlinear = (totalmeters - sdec) / v0
                    return tdec + tlinear
                }
            }
            MotionCase.IncDec -> {
                // 3. case inc-dec
                val tnow = v0 / vacc
                if (v0 * tnow / 2 < totalmeters) {
                    val a = 2.0
                    val b = 0.0
                    val c: Double = -1 * v0.pow(2.0) - 2 * totalmeters * vacc
                    val roots = getEqualRoots(a, b, c)
                    if (roots != null) {
                        val d1 = roots.filter { it >= v0 && it <= vmax }.firstOrNull()
                        if (d1 != null) {
                            val v1 = d1
                            val t1 = (v1 - v0) / vacc
                            val t2 = v1 / vacc
                            // Rise time to the peak plus braking time from the peak.
                            return t1 + t2
                        }
                    }
                }
            }
            MotionCase.IncHorDec -> {
                // 4. case inc-hor-dec
                val t1 = (vmax - v0) / vacc
                var s1 = 0.0
                if (t1 > 0.0) {
                    // Distance while ramping from v0 to vmax: rectangle v0*t1 plus triangle.
                    s1 = v0 * t1 + (vmax - v0) * t1 / 2
                }
                val t3 = vmax / vacc
                val s3 = vmax * t3 / 2
                var t2 = 0.0
                // When ramp plus braking overrun the distance, cruise time stays 0 and the sum
                // overstates the time.
                if (s1 + s3 <= totalmeters) {
                    val s2 = totalmeters - s1 - s3
                    t2 = s2 / vmax
                }
                return t1 + t2 + t3
            }
        }
        throw IllegalArgumentException("calculation failed: totalmeters=" + totalmeters.format(3) +
                ", vmax=" + vmax.format(3) + ", vacc=" + vacc.format(3) + ", vnow=" + v0.format(3))
    }

    fun getPredictedPosition(totalmeters: Double, vmax: Double, vacc: Double, vnow: Double, seconds: Double): Double {
        val pv = getPredictedPV(totalmeters, vmax, vacc, vnow, seconds)
        return pv[0]
    }

    /**
     * Calculate meters/simulated-velocity by predicting time interval.
     *
     * Simulate remaining path model, supposing no collision and take no consideration into account about points.
     * Since the start-velocity is not a great value due to deceleration during collision
     * or waiting-for-location-unlock, it is reasonable to introduce a simulated current-velocity.
     *
     * @param totalmeters total meters with offset on the whole path distance, must >0
     * @param vmax max velocity, must >0
     * @param vacc acceleration, must >0
     * @param vnow current velocity, if <0 then 0.0, if>vmax then vmax
     * @param seconds predicted seconds, may <=0 means current state
     * @return DoubleArray(2): meters and simulated-velocity
     */
    fun getPredictedPV(totalmeters: Double, vmax: Double, vacc: Double, vnow: Double, seconds: Double): DoubleArray {
        assert(totalmeters > 0.0)
        assert(vmax > 0.0)
        assert(vacc > 0.0) // keep >0 for possible time-consuming
        val v0 = if (vnow < 0.0) 0.0 else if (vnow > vmax) vmax else vnow
        val pv = DoubleArray(2)
        pv[0] = 0.0
        pv[1] = v0
        val motionCase = getMotionCase(totalmeters, vmax, vacc, v0)
        when (motionCase) {
            MotionCase.Unknown -> {
                throw IllegalArgumentException("unknown motion case: totalmeters=" + totalmeters.format(3) +
                        ", vmax=" + vmax.format(3) + ", vacc=" + vacc.format(3) + ", v0=" + v0.format(3) +
                        ", seconds=" + seconds.format(3))
            }
            MotionCase.Dec -> {
                // 1. case dec  if v0-vnow > 0, judge totalmeters ?= deltavk/2 * tdec
                val v1 = (v0 - vacc * seconds).coerceAtLeast(0.0)
                val t1 = v1 / vacc
                val s1 = v1 * t1 / 2
                // Position is measured from the start as distance left minus remaining stopping
                // distance.
                pv[0] = limitedMeters(totalmeters, totalmeters - s1)
                pv[1] = v1
                return pv
            }
            MotionCase.HorDec -> {
                // 2. case hor-dec  if vnow ~== vmax, judge totalmeters ?= deltavk/2 * tdec
                val tall = getTotalSeconds(totalmeters, vmax, vacc, v0)
                // Braking time is taken from vmax although the cruise speed is v0, which HorDec
                // keeps within 0.01 of vmax.
                val tdec = vmax / vacc // t = v0/vacc, means start decelerating until equal
                val thor = tall - tdec
                if (seconds <= thor) {
                    // if t<thor
                    pv[0] = limitedMeters(totalmeters, seconds * v0)
                    pv[1] = v0
                    return pv
                } else {
                    val shor = vmax * thor
                    val t1 = (seconds - thor).coerceAtMost(tdec)
                    val v1 = vmax - vacc * t1
                    val s1a = (vmax - v1) * t1 / 2
                    val s1b = v1 * t1
                    pv[0] = limitedMeters(totalmeters, shor + s1a + s1b)
                    pv[1] = v1
                    return pv
                }
            }
            MotionCase.IncDec -> {
                // 3. case inc-dec
                val a = 2.0
                val b = 0.0
                val c: Double = -1 * v0.pow(2.0) - 2 * totalmeters * vacc
                val roots = getEqualRoots(a, b, c)
                if (roots != null) {
                    val d1 = roots.filter { it >= v0 && it <= vmax }.firstOrNull()
                    if (d1 != null) {
                        val v1 = d1
                        val t1 = (v1 - v0) / vacc
                        if (seconds <= t1) {
                            val vCurrent = v0 + vacc * seconds
                            val s1a = (vCurrent - v0) * seconds / 2
                            val s1b = v0 * seconds
                            pv[0] = limitedMeters(totalmeters, s1a + s1b)
                            pv[1] = vCurrent
                            return pv
                        }
                        val v2 = (v1 - (seconds - t1) * vacc).coerceAtLeast(0.0)
                        // Remaining stopping distance from the current speed, subtracted from the
                        // total to get the position.
                        val s2 = v2 * (v2 / vacc) / 2
                        pv[0] = limitedMeters(totalmeters, totalmeters - s2)
                        pv[1] = v2
                        return pv
                    }
                }
                throw IllegalArgumentException("calculation failed: totalmeters=" + totalmeters.format(3) +
                        ", vmax=" + vmax.format(3) + ", vacc=" + vacc.format(3) + ", v0=" + v0.format(3) +
                        ", seconds=" + seconds.format(3))
            }
            MotionCase.IncHorDec -> {
                val tinc = (vmax - v0) / vacc
                if (seconds <= tinc) {
                    // if t<tinc
                    val v1 = v0 + vacc * seconds
                    val s1a = (v1 - v0) * seconds / 2
                    val s1b = v0 * seconds
                    pv[0] = limitedMeters(totalmeters, s1a + s1b)
                    pv[1] = v1
                    return pv
                }
                val tall = getTotalSeconds(totalmeters, vmax, vacc, v0)
                val tdec = vmax / vacc
                // Cruise time is what remains of the whole travel time after the ramp and braking
                // times.
                val thor = tall - tinc - tdec
                if (seconds <= tinc+thor) {
                    val sinc = ((vmax - v0) * tinc / 2) + v0 * tinc
                    val shor = vmax * (seconds - tinc)
                    pv[0] = limitedMeters(totalmeters, sinc + shor)
                    pv[1] = vmax
                    return pv
                }
                val t1 = seconds - tinc - thor
                val v1 = (vmax - vacc * t1).coerceAtLeast(0.0)
                val tremain = v1 / vacc
                val sremain = v1 * tremain / 2
                // Past the full travel time v1 stays at 0; the clamp keeps the position within
                // [0, totalmeters].
                pv[0] = limitedMeters(totalmeters, totalmeters - sremain) // in case meters>totalmeters
                pv[1] = v1
                return pv
            }
        }
    }

    /**
     * Limit meters between 0 and totalmeters.
     */
    private fun limitedMeters(totalmeters: Double, s: Double): Double {
        // Clamps to [0, totalmeters]; totalmeters is asserted positive, so the bounds never cross.
        return s.coerceAtLeast(0.0).coerceAtMost(totalmeters)
    }
}
