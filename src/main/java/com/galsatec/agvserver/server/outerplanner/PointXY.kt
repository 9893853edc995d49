/*
 * Immutable two-dimensional point; empty() returns the origin (0.0, 0.0).
 */
package com.galsatec.agvserver.server.outerplanner

data class PointXY(val x: Double, val y: Double) {
    companion object {
        fun empty(): PointXY = PointXY(0.0, 0.0)
    }
}
