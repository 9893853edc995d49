/*
 * Holds a curve between two map points with two control points, and derives the heading into and
 * out of the curve from the first and last control segments. toCurvePath copies the coordinates
 * into a CurvePath for a given speed.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.model.CurvePoint
import com.galsatec.agvserver.server.outerplanner.PointXY
import com.galsatec.agvserver.server.rcs.PointHelper

data class CurveModel(
    val src: PointModel, val dst: PointModel, val c0: PointXY, val c1: PointXY) {

    /**
     * Heading from the source point toward c0; leavingAngle is the heading from c1 toward the
     * destination.
     */
    val comingAngle: Double = PointHelper.getP2PAngle(src.x, src.y, c0.x, c0.y)

    val leavingAngle: Double = PointHelper.getP2PAngle(c1.x, c1.y, dst.x, dst.y)

    fun toCurvePath(speed: Double): CurvePath {
        val path = CurvePath().apply {
            p0 = CurvePoint().apply {
                x = src.x
                y = src.y
            }
            p1 = CurvePoint().apply {
                x = dst.x
                y = dst.y
            }
            // Inside apply, this.c0 is the CurvePath field, so this@CurveModel is needed to read
            // the model's own control point.
            this.c0 = CurvePoint().apply {
                x = this@CurveModel.c0.x
                y = this@CurveModel.c0.y
            }
            this.c1 = CurvePoint().apply {
                x = this@CurveModel.c1.x
                y = this@CurveModel.c1.y
            }
            this.speed = speed
        }
        return path
    }
}
