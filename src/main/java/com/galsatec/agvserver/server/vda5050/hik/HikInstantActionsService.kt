/*
 * Builds the MQTT topic and JSON body for a Hik instantActions message, and provides angle helpers
 * that produce the action parameters. buildInstantPayload reads the protocol version and
 * manufacturer values from Vda5050Env and stamps the current time. It passes everything to
 * HikOrderPayloadBuilder and serialises the result with GsonLib. The angle helpers turn a degree
 * heading into rounded radians and snap a target onto a nearby reference heading. They also wrap
 * one angle value as a parameter array.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import kotlin.math.abs

object HikInstantActionsService {

    /**
     * Compared against the absolute shortest arc, so two headings on opposite sides of ±pi can
     * still count as the same.
     */
    private const val SAME_HEADING_EPS_RAD = 1.0e-3

    /**
     * 组装海康 `instantActions` 的 topic 与 JSON 载荷；`actionId` 默认由任务号生成。
     */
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
        actionId: String = HikMoveOrderService.actionIdForTaskNo(taskNo)
    ): Pair<String, String> {
        val timestamp = Instant.now().toString()
        val protocolVersion = Vda5050Env.protocolVersion(robotInfo)
        val mfrTopic = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val mfr = Vda5050Env.envelopeManufacturer(robotInfo)

        // Segments in order are prefix, protocol version, manufacturer segment, serial number and
        // suffix; the topic's manufacturer segment and the body's manufacturer come from separate
        // Vda5050Env calls.
        val topic = "${topicPrefix}/$protocolVersion/$mfrTopic/$serialNumber/$topicInstantActionsSuffix"
        val message = HikOrderPayloadBuilder.buildInstantActionsBody(
            headerId = headerId,
            timestamp = timestamp,
            envelopeManufacturer = mfr,
            serialNumber = serialNumber,
            protocolVersion = protocolVersion,
            actionType = actionType,
            actionId = actionId,
            actionDescription = actionDescription,
            blockingType = blockingType,
            actionParameters = actionParameters
        )
        return topic to GsonLib.toJson(message)
    }

    /**
     * 输入为度制朝向，归一化到 [-180, 180] 后转为弧度，并四舍五入保留 4 位小数。
     */
    fun rotateAgvAngleRad(targetHeadingDeg: Double): Double {
        val targetHeadingDegNormalized = PointHelper.normalize_degree_m180to180(targetHeadingDeg)
        val rad = Math.toRadians(targetHeadingDegNormalized)
        // Example: 90 degrees is 1.5707963…, times 10000 is 15707.963, rint gives 15708, so the
        // result is 1.5708.
        return Math.rint(rad * 10_000.0) / 10_000.0
    }

    /**
     * 目标与参考朝向的最短差小于 SAME_HEADING_EPS_RAD（约 0.06°）时复用参考角，否则返回目标角。
     */
    fun alignAbsoluteThetaRad(targetRad: Double, referenceRad: Double): Double =
        if (abs(shortestDeltaRad(referenceRad, targetRad)) < SAME_HEADING_EPS_RAD) {
            // Example: target 1.5708 and reference 1.57075 differ by 0.00005, which is under
            // 0.001, so the reference is returned unchanged.
            referenceRad
        } else {
            targetRad
        }

    /** 将 toRad - fromRad 规整到 (-pi, pi]，表示从 from 到 to 的最短弧 */
    fun shortestDeltaRad(fromRad: Double, toRad: Double): Double {
        var d = toRad - fromRad
        val twoPi = 2.0 * Math.PI
        while (d > Math.PI) d -= twoPi
        // Example: from 3.1 to -3.1 gives -6.2, which this loop lifts to about 0.083, the short
        // way across ±pi; exactly -pi becomes pi because the range is open at -pi.
        while (d <= -Math.PI) d += twoPi
        return d
    }

    /** 构造只含一项 key=`angle`、value=角度（弧度）的 actionParameters。 */
    fun singleAngleParameter(angleRad: Double): JsonArray {
        val params = JsonArray()
        val p = JsonObject()
        p.addProperty("key", "angle")
        p.addProperty("value", angleRad)
        params.add(p)
        return params
    }
}
