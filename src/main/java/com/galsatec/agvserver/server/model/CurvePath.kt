/*
 * Describes one curve from start p0 to end p1, shaped by control points c0 and c1, with a speed.
 * The Gson names map each field to its capitalised key. All four points start as the shared empty
 * point, which ignores writes, so a point must be replaced rather than edited.
 */
package com.galsatec.agvserver.server.model

import com.galsatec.common.strings.DoubleExtension.format
import com.google.gson.annotations.SerializedName

/**
 *         // p0 -- c0 -- c1 -- p1
 */
class CurvePath {
    /**起点*/
    @SerializedName("P0") var p0: CurvePoint = CurvePoint.empty
    /**控制点0*/
    @SerializedName("C0") var c0: CurvePoint = CurvePoint.empty
    /**控制点1*/
    @SerializedName("C1") var c1: CurvePoint = CurvePoint.empty
    /**终点*/
    @SerializedName("P1") var p1: CurvePoint = CurvePoint.empty
    /**速度*/
    @SerializedName("Speed") var speed: Double = 1.0

    /**
     * Builds the JSON by hand with the same keys as the Gson names, and speed goes through
     * format(3) like the point coordinates.
     */
    fun toJson(): String{
        return """{"P0":${p0.toJson()},"C0":${c0.toJson()},"C1":${c1.toJson()},"P1":${p1.toJson()},"Speed":${speed.format(3)}}"""
    }

    override fun toString(): String {
        return "CurvePath(P0=$p0, C0=$c0, C1=$c1, P1=$p1, Speed=${speed.format(3)})"
    }
}
