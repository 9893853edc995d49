/*
 * Models a robot chassis footprint that is valid only during a time window, and builds such
 * footprints along a straight move for collision checks. bypath samples the motion every half
 * second through Movement, places a chassis polygon at each predicted point with one shared
 * heading, and wraps the samples plus a final resting shape in a CompositeShape. Every window is
 * measured from a shared Mutable offset, so changing its value shifts all shapes built with it.
 * Expired shapes never intersect, contain points or report area.
 */
package com.galsatec.agvserver.server.rcs.collision.v2

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.Movement
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.geom.Point
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

data class TimedShape(
    val offset: Mutable<Long>,
    val millis : Long,
    val duration : Long,
    val geometry: Geometry,
    var fnvalidate : () -> Boolean = CompositeShape.fnTRUE
) : IShape {

    companion object {
        /**
         * Widens every window by this much on each side.
         */
        val paddingMillis :  Long = 500
        val maxDuration = TimeUnit.DAYS.toMillis(365)
        val minDuration = TimeUnit.SECONDS.toMillis(4)

        fun bypath (
            robotinfo: RobotInfo,
            timeoffset: Mutable<Long>,
            millisoffset: Long,
            x0 : Double,
            y0 : Double,
            x1: Double,
            y1 : Double,
            vmax :Double,
            vacc : Double,
            v0 : Double = 0.0,
            angle : Double? = null
        ) : IShape {
            val chas_length = robotinfo.chasLength
            val chas_width = robotinfo.chasWidth

            // An explicit angle overrides the start-to-end heading, so every sample keeps one
            // orientation.
            val fdegree =
                PointHelper.normalize_degree_0to360(angle ?: PointHelper.getP2PAngle(x0, y0, x1, y1))

            val s = sqrt((x1 - x0).pow(2) + (y1 - y0).pow(2))

            val total_s =
                Movement.getTotalSeconds(s, vmax, vacc, v0)

            val shapes = mutableListOf<IShape>()
            val dt_sec = 0.5  // get every 0.5 sec
            var sec = 0.0
            val durationmillis = (dt_sec * 1000).toLong()
            // The time is advanced before sampling, so the first sample sits at 0.5 s rather than
            // the start. For total_s = 1.2 the samples fall at 0.5, 1.0 and 1.5 s, and the final
            // shape at 1200 ms.
            while (sec < total_s) {
                sec += dt_sec
                val predictorpos = Movement.getPredictedPosition(s, vmax, vacc, v0, sec)
                // The distance along the path is split over the axes by the unit direction vector.
                val ratio = if (s > 0.0) predictorpos / s else 0.0
                val x = x0 + ratio * (x1 - x0)
                val y = y0 + ratio * (y1 - y0)
                val geometry = JtsShapeFactory.newchas(robotinfo, x, y, fdegree)
                val shape = TimedShape (timeoffset, millisoffset + (sec * 1000).roundToLong(), durationmillis, geometry)
                shapes += shape
            }
            val geometry = JtsShapeFactory.newchas(robotinfo, x1, y1, fdegree)
            // The resting shape at the end point is held for minDuration (4 s) instead of one
            // sample step.
            val shape = TimedShape(timeoffset, millisoffset + (total_s * 1000).roundToLong(), minDuration, geometry)
            shapes += shape

            return CompositeShape(shapes)
        }

    }

    /**
     * For example, offset 10000, millis 500 and duration 500 give a window from 10000 to 11500.
     */
    val timefrom : Long get() = offset.value + millis - paddingMillis
    /**
     * Pads the end after the duration, so a 500 ms sample covers 1500 ms in all,
     * overlapping its neighbours on both sides.
     */
    val timeto : Long get() = offset.value + millis + duration + paddingMillis

    fun isactive() : Boolean {
        val now = Helpers.now()
        return timefrom <= now && timeto >= now
    }

    fun isnotactive() : Boolean {
        return !isactive()
    }

    fun isexpired(): Boolean {
        return timeto < Helpers.now()
    }

    fun isnotexpired(): Boolean {
        return !isexpired()
    }

    override fun intersects(other: IShape): Boolean {
        // A false validator turns off collisions with this shape.
        if (!fnvalidate())
            return false
        when (other){
            IShape.empty -> return false
            is TimedShape -> {
                if (isexpired() || other.isexpired())
                    return false

                val from = maxOf(timefrom, other.timefrom)
                val to = minOf(timeto, other.timeto)

                // The bounds are inclusive, so windows that only touch at one millisecond still go
                // on to the geometry test.
                if (to >= from) {
                    return geometry.intersects(other.geometry)
                }
                return false
            }
            is JtsShape -> return isnotexpired() && geometry.intersects(other.geometry)
            is CompositeShape -> return other.children.any { this.intersects(it) }
            else -> {
                return false}
        }
    }

    override fun covers(other: IShape): Boolean {
        if (!fnvalidate())
            return false
        when (other){
            IShape.empty -> return false
            else -> TODO("Not yet implemented")

        }
    }

    override fun contains(x: Double, y: Double): Boolean {
        if (!fnvalidate())
            return false

        if (isexpired())
            return false

        // The point is built with the shared JTS factory; under JTS semantics, a point lying on
        // the boundary is not contained.
        val ppt = Point(CoordinateArraySequence(arrayOf(Coordinate(x, y))), JtsShapeFactory.jtsGeometryFactory)
        return geometry.contains(ppt)
    }


    override fun area(): Double {
        // Expired shapes report zero area, regardless of their geometry.
        if (isexpired())
            return 0.0
        return geometry.area

    }

    override fun validate(): Boolean {
        return fnvalidate()
    }
}
