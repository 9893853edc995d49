/*
 * Models a directed edge between two points, with a text key, a packed numeric key, a distance
 * weight and a straight-line angle fixed when the object is built. Options such as direction
 * flags, allowed vehicle types, shelf directions, move mode and radar mode can be changed later.
 * The angle accessors use the optional curve when one is set and otherwise fall back to the
 * straight angle. toCurvePath turns the stored curve, or a straight cubic built on the spot, into
 * a CurvePath at maxSpeedMPS.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.constant.MoveMode
import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.outerplanner.PointXY
import com.galsatec.agvserver.server.rcs.PointHelper

data class PathModel(
    val src: PointModel,
    val dst: PointModel,
    val maxSpeedMPS: Double = 1.0,
) {

    val key = "${src.pointId}>${dst.pointId}"
    /**
     * Packs both point ids into one Long, so src 12 and dst 34 give 1200000034.
     */
    val longkey = longkeyof(src.pointId, dst.pointId)

    val weight = PointHelper.getDistance(src.x, src.y, dst.x, dst.y)

    var forwardFlag = true
    var backwardFlag = true
    var radarLength = 0.0

    val angle = PointHelper.getP2PAngle(src.x, src.y, dst.x, dst.y)

    var curve: CurveModel? = null
    var allowedVehicleTypes: List<Int> = emptyList()
    var headShelfDirection: Int? = null
    var backShelfDirection: Int? = null
    var moveMode = MoveMode.normal
    var radarMode = AgvRadarMode.radar_on_high_speed
    fun sideMove(): Boolean{
        return moveMode.isSide()
    }

    fun isVehicleTypeCompatible(modelId: Int): Boolean {
        // A modelId of 0, or an empty list, accepts any vehicle. Otherwise the id must be listed.
        return modelId == 0 || allowedVehicleTypes.isEmpty() || allowedVehicleTypes.contains(modelId)
    }

    fun curved(): Boolean {
        return curve != null
    }

    fun angle(): Double {
        return angle
    }

    fun comingAngle(): Double {
        return curve?.comingAngle ?: angle
    }

    fun leavingAngle(): Double {
        return curve?.leavingAngle ?: angle
    }

    /**
     * Tests an axis-aligned box around the two endpoints, widened by miss on every side, not the
     * distance to the segment. For src (0,0) and dst (2,2), the point (2,0) passes even though it
     * lies off the diagonal.
     */
    fun covers(x: Double, y: Double, miss: Double = 0.1): Boolean {

        val x0 = (src.x.coerceAtMost(dst.x)) - miss
        val x1 = (src.x.coerceAtLeast(dst.x)) + miss

        val y0 = (src.y.coerceAtMost(dst.y)) - miss
        val y1 = (src.y.coerceAtLeast(dst.y)) + miss

        return (x0 <= x && x <= x1) && (y0 <= y && y <= y1)
    }

    fun toCurveModel(): CurveModel {
        // A stored curve is returned unchanged, so its control points take priority over the
        // straight ones below.
        if (curve != null) return curve!!

        // straight path as a cubic curve with control points at one and two thirds
        val p0 = src
        val p1 = dst

        val dx = p1.x - p0.x
        val dy = p1.y - p0.y

        return CurveModel(
            p0,
            p1,
            PointXY(p0.x + dx / 3, p0.y + dy / 3),
            PointXY(p0.x + dx / 3 * 2, p0.y + dy / 3 * 2),
        )

    }

    fun toCurvePath(): CurvePath {
        return toCurveModel().toCurvePath(maxSpeedMPS)
    }

    override fun toString(): String {
        return "PathModel(src=${src.pointId}, dst=${dst.pointId}, maxSpeedMPS=$maxSpeedMPS" +
            ", weight=$weight, forwardFlag=$forwardFlag, backwardFlag=$backwardFlag" +
            ", moveMode=$moveMode, radarMode=$radarMode)"
    }

    companion object {

        const val MULTIPLY = 100000000L

        /**
         * The result only splits back correctly when p2 lies in the range 0 to MULTIPLY-1.
         */
        fun longkeyof(p1: Long, p2: Long): Long {
            return p1 * MULTIPLY + p2
        }

        fun parseAllowedVehicleTypes(raw: String?): List<Int> {
            return PointModel.parseAllowedVehicleTypes(raw)
        }

        /**
         * Undoes longkeyof: 1200000034 / MULTIPLY gives 12, and the remainder gives 34.
         */
        fun splitlongkey(key: Long): LongArray {
            val p1 = key / MULTIPLY
            val p2 = key - p1 * MULTIPLY
            return longArrayOf(p1, p2)
        }

        /**
         * A single shared edge that uses gEmptyPoint at both ends and has a maximum speed of zero.
         */
        val emptyPath = PathModel(PointModel.gEmptyPoint, PointModel.gEmptyPoint, 0.0)
    }
}
