/*
 * Builds VDA5050 instantActions MQTT messages for SEER robots and computes the angle values their
 * parameters carry. buildInstantPayload returns a topic and a JSON string that holds a vendor
 * envelope header and a single action; the parameter helpers produce the JsonArray it embeds. The
 * angle helpers share relativeTurnDeltaDeg and round with Math.rint on a 1e4 scale, which keeps
 * four decimals.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.abs

/**
 * Seer 专用 instantActions 载荷构建与参数计算。
 */
object SeerInstantActionsService {

    fun buildInstantPayload(
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        headerId: Long,
        actionType: String,
        actionDescription: String,
        blockingType: String,
        actionParameters: JsonArray,
        topicPrefix: String,
        topicInstantActionsSuffix: String,
        actionId: String = "action-$taskNo",
    ): Pair<String, String> {
        val ver = Vda5050Env.protocolVersion(robotInfo)
        val prefix = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        // For example, prefix uagv, version v2, manufacturer segment M, serial S1 and suffix
        // instantActions give uagv/v2/M/S1/instantActions.
        val topic = "$topicPrefix/$ver/$prefix/$serialNumber/$topicInstantActionsSuffix"
        val instantMsg = JsonObject().also { root ->
            VDACommandService.putVdaEnvelopeHeaderForVendor(
                root,
                headerId,
                robotInfo,
                serialNumber,
            )
        }
        // The actions array always holds exactly this one action; callers choose its type,
        // blocking type and parameters.
        val actions = JsonArray()
        val action = JsonObject().apply {
            addProperty("actionType", actionType)
            addProperty("actionId", actionId)
            addProperty("actionDescription", actionDescription)
            addProperty("blockingType", blockingType)
            add("actionParameters", actionParameters)
        }
        actions.add(action)
        instantMsg.add("actions", actions)
        return topic to GsonLib.toJson(instantMsg)
    }

    /** 单个 `angle` 参数，`value` 为弧度 */
    fun singleAngleParameter(angleRad: Double): JsonArray {
        return JsonArray().apply {
            add(
                JsonObject().apply {
                    addProperty("key", "angle")
                    // The value is stored as a JSON number in radians, unlike rotateAgvParameters,
                    // whose angle is in degrees.
                    addProperty("value", angleRad)
                },
            )
        }
    }

    /**
     * `rotateAGV` 的 `angle`：相对旋转角度（度，非弧度），保留 4 位小数
     */
    fun rotateAgvRelativeAngleDeg(currentDeg: Double, targetDeg: Double): Double {
        val deltaDeg = relativeTurnDeltaDeg(currentDeg, targetDeg)
        // To round to four decimals, a delta of 12.345678 becomes 123456.78, rint gives 123457,
        // and the result is 12.3457.
        return Math.rint(deltaDeg * 10000.0) / 10000.0
    }

    /**
     * `rotateAGV` 参数：`angle`（度）+ `spin`（true）
     */
    fun rotateAgvParameters(rotationAngleDeg: Double): JsonArray {
        return JsonArray().apply {
            add(
                JsonObject().apply {
                    addProperty("key", "angle")
                    addProperty("value", rotationAngleDeg)
                },
            )
            add(
                JsonObject().apply {
                    addProperty("key", "spin")
                    // spin is always true here, and the angle value is passed through without
                    // rounding.
                    addProperty("value", true)
                },
            )
        }
    }

    /**
     * 载荷世界角（弧度）= [PointHelper.normalize_degree_m180to180](revolveYawDeg + chasOrientationDeg) 化弧，保留 4 位小数。
     */
    fun rotateLoadWorldAngleRad(revolveYawDeg: Double, chasOrientationDeg: Double): Double {
        val norm = PointHelper.normalize_degree_m180to180(revolveYawDeg + chasOrientationDeg)
        // For example, a normalized sum of 180 degrees is π radians, which rounds to 3.1416.
        return Math.rint(Math.toRadians(norm) * 10000.0) / 10000.0
    }

    /**
     * 返回（转角绝对值，弧度，保留 4 位小数）与带方向的角速度 vw（rad/s）：
     * 方向随转向，转角为 0 时取正；角速度大小至少 1e-6。
     */
    fun turnAngleAndVw(
        currentDeg: Double,
        targetDeg: Double,
        vwAbsRadPerSec: Double,
    ): Pair<Double, Double> {
        val deltaDeg = relativeTurnDeltaDeg(currentDeg, targetDeg)
        // For example, a normalized delta of -90 with vwAbsRadPerSec 0.5 gives angle 1.5708 and vw
        // -0.5. The angle is always non-negative because its sign moves into vw.
        val angleRad = Math.rint(Math.toRadians(abs(deltaDeg)) * 10000.0) / 10000.0
        // A zero or negative speed input is made positive: -0.5 becomes 0.5 and 0 becomes 1e-6, so
        // vw is never zero.
        val mag = abs(vwAbsRadPerSec).coerceAtLeast(1.0e-6)
        val vw =
            when {
                deltaDeg > 0.0 -> mag
                deltaDeg < 0.0 -> -mag
                else -> mag
            }
        return angleRad to vw
    }

    /**
     * Takes target minus current, then normalizes it; for example, current 10 and target 100 pass
     * 90 to normalize_degree_m180to180.
     */
    fun relativeTurnDeltaDeg(currentDeg: Double, targetDeg: Double): Double =
        PointHelper.normalize_degree_m180to180(targetDeg - currentDeg)
}
