/*
 * Wraps a CurvePath and caches two values derived from it: the Bezier length of p0, c0, c1, p1 and
 * the angle from p0 toward c0, each computed on first call.
 */
package com.galsatec.agvserver.server.simulation

import com.galsatec.agvserver.server.bezier.BezierLib
import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.rcs.PointHelper

data class CurvePathEx(val path: CurvePath) {
	private var length: Double = 0.0
	private var length_flag: Boolean = false

	private var coming_angle: Double = 0.0
	private var coming_angle_flag: Boolean = false

	fun length(): Double {
		if (!length_flag) {
			length = BezierLib.length(path.p0, path.c0, path.c1, path.p1)
			length_flag = true
		}
		return length
	}

	fun coming_angle(): Double {
		if (!coming_angle_flag) {
			// The tangent at p0 points toward c0, so this is the direction the curve is entered
			// from.
			coming_angle = PointHelper.getP2PAngle(path.p0.x, path.p0.y, path.c0.x, path.c0.y)
			coming_angle_flag = true
		}
		return coming_angle
	}
}
