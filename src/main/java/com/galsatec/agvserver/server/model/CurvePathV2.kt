package com.galsatec.agvserver.server.model

/**
 * 路线描述。
 */
class CurvePathV2 {

    /**起点*/
    var P0: CurvePoint = CurvePoint.empty
    /**控制点0*/
    var C0: CurvePoint = CurvePoint.empty
    /**控制点1*/
    var C1: CurvePoint = CurvePoint.empty
    /**终点*/
    var P1: CurvePoint = CurvePoint.empty

    /**
     * Copies point references, not values, so later changes to a shared point show in both paths.
     * Speed is not carried over.
     */
    fun fill(path: CurvePath): CurvePathV2{
        this.P0 = path.P0
        this.C0 = path.C0
        this.C1 = path.C1
        this.P1 = path.P1
        return this
    }

    /**
     * Same shape as the CurvePath JSON without the Speed field.
     */
    fun toJson(): String{
        return """{"P0":${P0.toJson()},"C0":${C0.toJson()},"C1":${C1.toJson()},"P1":${P1.toJson()}}"""
    }

    override fun toString(): String {
        return "CurvePath(P0=$P0, C0=$C0, C1=$C1, P1=$P1})"
    }
}
