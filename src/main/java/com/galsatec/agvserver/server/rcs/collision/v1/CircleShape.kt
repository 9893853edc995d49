/*
 * Circle collision shape that tests overlap against other circles, rectangles, composites, JTS
 * geometries and timed rectangles, picking the test by the other shape's class. Circle and
 * rectangle tests use plain squared-distance arithmetic, while JTS shapes are compared through a
 * lazily built JTS circle geometry. Any unlisted shape class makes intersects throw.
 */
package com.galsatec.agvserver.server.rcs.collision.v1

import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.v2.ISupportGeometry
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.common.strings.DoubleExtension.format
import com.vividsolutions.jts.geom.Geometry

data class CircleShape(var x: Double, var y: Double, var r: Double) : IShape, ISupportGeometry {
    /**
     * Filled on the first geometry() call and returned as is on later calls.
     */
    private var _geometry: Geometry? = null
    companion object {
        val Empty = CircleShape(0.0, 0.0, .0)
    }
    override fun geometry(): Geometry {
        _geometry?.let {
            return it
        }
        var shape = JtsShapeFactory.newcircle(x, y, r)
        _geometry = shape
        return shape
    }

    override fun intersects(other: IShape): Boolean {
        if (other is CircleShape) {
            // Compares squared centre distance with the squared sum of radii, so no square root is
            // needed and touching counts as a hit, e.g. (0,0) r1 and (3,0) r2 give 9 <= 9, true.
            return Math.pow((x - other.x), 2.0) + Math.pow(
                (y - other.y),
                2.0
            ) <= Math.pow(
                (r + other.r), 2.0
            )
        }
        if (other is RectangleShape) {
            // closest point of the rectangle to the circle center
            val fixedx = if (x > other.right) other.right
            else if (x < other.left) other.left else x
            val fixedy = if (y > other.top) other.top
            else if (y < other.bottom) other.bottom else y
            // Circle at (5,0) r1 against a rectangle spanning x 0..4 clamps fixedx to 4, giving
            // squared distance 1 <= 1, so they intersect.
            return Math.pow((fixedx - x), 2.0) + Math.pow(
                (fixedy - y),
                2.0
            ) <= (Math.pow(r, 2.0))
        }
        if (other is CompositeShape) {
            // Each child tests itself against this circle, and any single hit is enough.
            return other.children.any {
                it.intersects(this)
            }
        }
        if (other is JtsShape) {
            return geometry().intersects(other.geometry)
        }
        if(other is TimedRectangle){
            // TimedRectangle carries its own circle test, so the call is turned around.
            return other.intersects(this)
        }

        throw IllegalArgumentException("unknown shape class: ${other.javaClass.name}")
    }

    /**
     * Boundary points count as inside because the comparison is <=.
     */
    override fun contains(x: Double, y: Double): Boolean {
        return Math.pow((this.x - x), 2.0) + Math.pow((this.y - y), 2.0) <= (Math.pow(
            r,
            2.0
        ))
    }

    override fun covers(other: IShape): Boolean {
        TODO("Not yet implemented")
    }

    override fun area(): Double {
        return Math.PI * Math.pow(r, 2.0)
    }

    override fun validate(): Boolean {
        return true
    }

    override fun toString(): String {
        return "CircleShape(x=${x.format(3)}, y=${y.format(3)}, r=${r.format(3)})"
    }
}
