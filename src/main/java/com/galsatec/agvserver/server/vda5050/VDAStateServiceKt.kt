/*
 * Converts VDA5050 state angles from radians to the degree headings sent to the board. The robot's
 * vendor picks the formula. SEER and ZHIQIAN convert the load theta directly. Every other vendor,
 * including an unknown one, treats theta as a world heading and subtracts the chassis orientation,
 * with the result normalized to [-180, 180]. A separate check rejects a non-finite theta or one
 * whose magnitude is 1e6 or more, and angular velocity is converted without normalization.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

/** 未填条码时使用的占位值 */
private const val VDA_STACKING_PLACEHOLDER_NO_BARCODE = "默认值"

/**
 * state 里的 `theta` 为**弧度**；发板朝向为**角度**，故先 `Math.toDegrees` 再归一化到 [-180, 180]。
 */
internal fun vdaRadiansToHeadingDegrees(thetaRad: Double): Double =
    PointHelper.normalize_degree_m180to180(Math.toDegrees(thetaRad))

/**
 * 海康：世界系朝向（弧度）转角度后减去底盘角度，再归一化到 [-180, 180]。
 */
private fun vdaBoardOrientationFromHikLoadWorldThetaRad(thetaRad: Double, chasOrientationDeg: Double): Double =
    PointHelper.normalize_degree_m180to180(vdaRadiansToHeadingDegrees(thetaRad) - chasOrientationDeg)

/**
 * 西尔：自转角（弧度）直接换算为航向角度。
 */
internal fun vdaBoardOrientationFromSeerSpinRad(spinRad: Double): Double = vdaRadiansToHeadingDegrees(spinRad)

/**
 * 西尔/致迁按自转弧度换算；其余厂商（如海康）及未知厂商按世界系朝向减底盘角。
 */
internal fun vdaBoardOrientationFromLoadThetaRad(thetaRad: Double, chasOrientationDeg: Double, robotId: Long): Double =
    when (Vda5050Env.vendorForRobot(robotId)) {
        // Example: with theta = π/2 rad and chassis 30°, SEER or ZHIQIAN give 90°, while other
        // vendors give 90 − 30 = 60°. With theta = π and chassis −90°, 180 + 90 = 270 normalizes
        // to −90°.
        Vda5050Vendor.SEER,
        Vda5050Vendor.ZHIQIAN,
        -> vdaBoardOrientationFromSeerSpinRad(thetaRad)
        else -> vdaBoardOrientationFromHikLoadWorldThetaRad(
            thetaRad = thetaRad,
            chasOrientationDeg = chasOrientationDeg,
        )
    }

/** theta 为有限值且绝对值小于 1e6 时才可用于发板。 */
internal fun vdaThetaRadSaneForBoard(thetaRad: Double): Boolean =
    thetaRad.isFinite() && kotlin.math.abs(thetaRad) < 1e6

/**
 * 角速度：**弧度/秒** 转 **角度/秒**。
 */
internal fun vdaOmegaRadPerSecToDegPerSec(omegaRad: Double): Double = Math.toDegrees(omegaRad)
