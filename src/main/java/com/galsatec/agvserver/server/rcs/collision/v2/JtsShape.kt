/*
 * Wraps a JTS geometry as a collision shape whose validity is controlled by a supplied check.
 * Intersection and coverage tests dispatch on the other shape's kind. Composite shapes are handled
 * child by child, and timed shapes count only while not expired. Once validate finds the check
 * false, the geometry is swapped for a shared sentinel point and every later test returns false.
 */
package com.galsatec.agvserver.server.rcs.collision.v2

import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.geom.Point
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence

/**
 * The geometry is marked volatile so that a replacement made by validate is seen by other threads
 * reading it.
 */
class JtsShape(
    @Volatile
    var geometry: Geometry, var fnvalidate: () -> Boolean = fnTRUE
) : IShape, ISupportGeometry {

    override fun area() = geometry.area

    override fun isEmpty(): Boolean {
        return super.isEmpty()
    }

    override fun intersects(other: IShape): Boolean {
        return when {
            // The sentinel is compared by identity, so only the exact shared instance marks an
            // invalidated shape.
            geometry === emptyGeometry -> false
            other == IShape.empty -> false
            else -> when (other) {
                is JtsShape -> geometry.intersects(other.geometry)
                is TimedShape -> other.isnotexpired() && other.geometry.intersects(geometry)
                is ISupportGeometry -> geometry.intersects(other.geometry())
                is CompositeShape -> other.children.any { this.intersects(it) }
                else -> throw IllegalArgumentException("unknown shape: ${other.javaClass.name}")
            }
        }
    }

    override fun covers(other: IShape): Boolean {
        return when {
            geometry === emptyGeometry -> false
            other == IShape.empty -> false
            else -> when (other) {
                is JtsShape -> geometry.covers(other.geometry)
                is ISupportGeometry -> geometry.covers(other.geometry())
                is TimedShape -> other.isnotexpired() && geometry.covers(other.geometry)
                is CompositeShape -> other.children.all { this.covers(it) }
                else -> throw IllegalArgumentException("unknown shape: ${other.javaClass.name}")
            }
        }
    }

    override fun contains(x: Double, y: Double): Boolean {
        if (geometry === emptyGeometry) return false
        return geometry.contains(
            Point(CoordinateArraySequence(arrayOf(Coordinate(x, y))), JtsShapeFactory.jtsGeometryFactory)
        )
    }

    /**
     * Invalidation is one-way. The check is replaced by fnFALSE so it keeps failing, and the
     * geometry becomes the sentinel, which makes intersects, covers and contains all return false.
     */
    override fun validate(): Boolean {
        if (!fnvalidate()) {
            fnvalidate = fnFALSE
            if (geometry !== emptyGeometry) {
                geometry = emptyGeometry
            }
            return false
        } else return true
    }

    override fun geometry(): Geometry {
        return geometry
    }

    override fun toString(): String {
        return "JtsShape(geometry=$geometry)"
    }

    companion object {
        /**
         * A shared sentinel that is never a real shape; identity checks against it short-circuit
         * every test in this class.
         */
        val emptyGeometry = JtsShapeFactory.newpoint(-9999.0, -9999.0)
        val fnFALSE: () -> Boolean = { false }
        val fnTRUE: () -> Boolean = { true }
    }
}
