/*
 * Builds the MQTT topic and JSON text for a Huaray instant-actions message, and supplies the angle
 * helpers used for its parameters. buildInstantPayload stamps the current time, reads the protocol
 * version, manufacturer and topic for the robot from Vda5050Env, and hands the body to
 * HuarayOrderPayloadBuilder without publishing it. The angle helpers convert degrees to rounded
 * radians, wrap angle differences into (-π, π], and snap nearly equal headings to a reference
 * value. The object holds no mutable state.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import kotlin.math.PI
import kotlin.math.abs

/**
 * 华睿 VDA5050 即时动作 Topic/Payload 生成（纯组包，不做业务规则校验与 MQTT 下发）。
 */
object HuarayInstantActionsService {

    /**
     * 两侧名义朝向几乎相同（含 ±π 环绕），绝对角度无法区分转向。
     */
    private const val SAME_HEADING_EPS_RAD = 1e-3

    /**
     * 构建即时动作 topic + JSON 载荷。
     *
     * @param taskNo VW42 任务号
     * @param actionId 缺省时取 [HuarayMoveOrderService.actionIdForTaskNo]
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
        actionId: String = HuarayMoveOrderService.actionIdForTaskNo(taskNo),
    ): Pair<String, String> {
        // The timestamp is ISO-8601 UTC text taken when the payload is built, not when the caller
        // later sends it.
        val timestamp = Instant.now().toString()
        val protocolVersion = Vda5050Env.protocolVersion(robotInfo)
        val envelopeManufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        // The topic is derived from the robot, its serial number and the instant-actions suffix.
        val topic = Vda5050Env.mqttTopic(robotInfo = robotInfo, serialNumber = serialNumber, topicName = topicInstantActionsSuffix)
        val instantMsg = HuarayOrderPayloadBuilder.buildInstantActionsBody(
            headerId = headerId,
            timestamp = timestamp,
            envelopeManufacturer = envelopeManufacturer,
            serialNumber = serialNumber,
            protocolVersion = protocolVersion,
            actionType = actionType,
            actionId = actionId,
            actionDescription = actionDescription,
            blockingType = blockingType,
            actionParameters = actionParameters,
        )
        // Returns (topic, JSON string), and the caller is left to publish it.
        return topic to GsonLib.toJson(instantMsg)
    }

    /**
     * 托盘旋转目标名义角 → AGV **角度值**（弧度，保留 4 位小数）。
     *
     * 先经 [PointHelper.normalize_degree_m180to180] 归一化角度，再换算为弧度。
     */
    fun rotateAgvAngleRad(targetHeadingDeg: Double): Double {
        val yawDeg = PointHelper.normalize_degree_m180to180(targetHeadingDeg)
        val yawRad = Math.toRadians(yawDeg)
        // Worked example: 270° normalizes to -90°, which is -1.5707963 rad; times 10 000 gives
        // -15707.963, which rounds to -15708, so the result is -1.5708.
        return kotlin.math.round(yawRad * 10_000) / 10_000
    }

    /**
     * 目标角与参考角的最短角差（含 ±π 环绕）小于 [SAME_HEADING_EPS_RAD] 时返回参考角，否则返回目标角。
     *
     * @param targetRad 目标绝对角（弧度）
     * @param referenceRad 参考角（弧度）
     */
    fun alignAbsoluteThetaRad(targetRad: Double, referenceRad: Double): Double {
        val delta = shortestDeltaRad(referenceRad, targetRad)
        // For example, a reference of 3.1415 and a target of -3.1415 differ by about 0.00019 after
        // wrapping, so the reference is kept and the same heading on either side of the ±π seam
        // yields one value.
        return if (abs(delta) < SAME_HEADING_EPS_RAD) referenceRad else targetRad
    }

    /**
     * Wraps the difference into (-π, π]: from 3.0 to -3.0 gives -6.0, plus 2π gives 0.2832; an
     * exact -π becomes +π.
     */
    fun shortestDeltaRad(fromRad: Double, toRad: Double): Double {
        var d = toRad - fromRad
        while (d > PI) d -= 2 * PI
        while (d <= -PI) d += 2 * PI
        return d
    }

    /**
     * 构造单参数 `angle` 数组（弧度 VDA5050 KeyValue）：key 固定 `angle`，double 原样写入。
     */
    fun singleAngleParameter(angleRad: Double): JsonArray {
        return JsonArray().apply {
            add(JsonObject().apply {
                addProperty("key", "angle")
                addProperty("value", angleRad)
            })
        }
    }
}
