/*
 * Carries the four points of a CurvePath but no speed. fill copies the point references from a
 * CurvePath and returns this, so it can be chained right after construction; toJson writes the
 * same keys as CurvePath minus Speed.
 */
package com.galsatec.agvserver.server.model

import com.google.gson.annotations.SerializedName

/**
 * 路线描述。
 */
class CurvePathV2 {

    /**起点*/
    @SerializedName("P0") var p0: CurvePoint = CurvePoint.empty
    /**控制点0*/
    @SerializedName("C0") var c0: CurvePoint = CurvePoint.empty
    /**控制点1*/
    @SerializedName("C1") var c1: CurvePoint = CurvePoint.empty
    /**终点*/
    @SerializedName("P1") var p1: CurvePoint = CurvePoint.empty

    /**
     * Only references are copied, so both paths then share the same CurvePoint objects, and an
     * edit to a point shows in both.
     */
    fun fill(path: CurvePath): CurvePathV2{
        this.p0 = path.p0
        this.c0 = path.c0
        this.c1 = path.c1
        this.p1 = path.p1
        return this
    }

    fun toJson(): String{
        return """{"P0":${p0.toJson()},"C0":${c0.toJson()},"C1":${c1.toJson()},"P1":${p1.toJson()}}"""
    }

    override fun toString(): String {
        return "CurvePath(P0=$p0, C0=$c0, C1=$c1, P1=$p1})"
    }
}
