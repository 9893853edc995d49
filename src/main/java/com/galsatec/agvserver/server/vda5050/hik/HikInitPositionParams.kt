/*
 * Builds the parameters for an RCS initPosition action from a ResetPosition command. It copies the
 * target map and position, converts the normalized yaw to rounded radians, and leaves every other
 * field at its default.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ResetPositionCmd

/**
 * ResetPosition(SC) → RCS initPosition 参数
 *
 * theta：连续坐标语义，单位**弧度**（RCS 地图航向）；上行用 [PointHelper.normalize_degree_m180to180] 后换弧度。
 * slam_mapId / qr_mapId：**不猜测**，默认留空。
 */
data class HikInitPositionParams(
    val mapId: String,
    val x: Double,
    val y: Double,
    val thetaRad: Double,
    val slamMapId: String = "",
    val qrMapId: String = "",
    val isChangeRcs: Int = 1,
    val isUseOffsetAngle: Int = 0,
    val isUseQrCode: Int = 1,
    val offsetAngle: Double = 0.0,
    val naviType: Int = 3,
    val texMapId: String = "",
    val url: String = "",
) {
    companion object {
        /**
         * Returns null when mapID is null or blank after trimming, so callers must handle the case
         * where there is no map.
         */
        fun fromResetPositionOrNull(cmd: ResetPositionCmd): HikInitPositionParams? {
            val targetMap = cmd.mapID?.trim().orEmpty()
            if (targetMap.isEmpty()) return null
            val thetaDeg = PointHelper.normalize_degree_m180to180(cmd.yaw)
            // Rounds to four decimals: a yaw of 90 gives 1.5707963…, times 10000 is 15707.96, rint
            // gives 15708, and the result is 1.5708.
            val thetaRad = Math.rint(
                Math.toRadians(thetaDeg) * 10000.0
            ) / 10000.0
            return HikInitPositionParams(
                mapId = targetMap,
                x = cmd.positionX,
                y = cmd.positionY,
                thetaRad = thetaRad,
            )
        }
    }
}
