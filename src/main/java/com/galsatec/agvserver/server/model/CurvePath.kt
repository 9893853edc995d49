package com.galsatec.agvserver.server.model

import com.galsatec.common.strings.DoubleExtension.format

/**
 *         // p0 -- c0 -- c1 -- p1
 */
class CurvePath {
    /**起点*/
    var P0: CurvePoint = CurvePoint.empty
    /**控制点0*/
    var C0: CurvePoint = CurvePoint.empty
    /**控制点1*/
    var C1: CurvePoint = CurvePoint.empty
    /**终点*/
    var P1: CurvePoint = CurvePoint.empty
    /**速度*/
    var Speed: Double = 1.0

    /**
     * Builds JSON by hand; Speed is written with three decimals, so 1.23456 becomes 1.235.
     */
    fun toJson(): String{
        return """{"P0":${P0.toJson()},"C0":${C0.toJson()},"C1":${C1.toJson()},"P1":${P1.toJson()},"Speed":${Speed.format(3)}}"""
    }

    /**
     * Speed is formatted to three decimals here as well.
     */
    override fun toString(): String {
        return "CurvePath(P0=$P0, C0=$C0, C1=$C1, P1=$P1, Speed=${Speed.format(3)})"
    }
}
