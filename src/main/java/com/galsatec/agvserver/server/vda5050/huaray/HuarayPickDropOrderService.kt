/*
 * Builds, without publishing, the MQTT topic and JSON body of a single-node PICK or DROP order for
 * one robot. It derives per-call values (send time, protocol version, envelope manufacturer,
 * topic, and the orderId and actionId from taskNo). It reads the robot's live state from
 * RobotLsmService to get allowed deviation, mapId and heading. It passes all of these to
 * HuarayOrderPayloadBuilder.buildPickDropOrderBody and serializes the result with GsonLib.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

/**
 * 华锐 **PICK / DROP** 下发入口（与 moveOrder 同一套 topic / orderId / actionId 规则）。
 */
object HuarayPickDropOrderService {

    /**
     * 构造 MQTT payload，返回 topic 与 JSON。
     *
     * @param isPick true = PICK（举升），false = DROP（降落）
     * @param sceneId 场景号，参与 mapId 推导
     */
    fun buildPickDropOrderPayload(
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        headerId: Long,
        nodeId: String,
        point: PointModel,
        isPick: Boolean,
        loadId: String,
        topicPrefix: String,
        topicOrderSuffix: String,
        sceneId: Long,
    ): Pair<String, String> {
        val payloadSentAtIso = Instant.now().toString()
        val protocolVersion = Vda5050Env.protocolVersion(robotInfo)
        val envelopeManufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        // Both ids come from taskNo through HuarayMoveOrderService, so a pick/drop and a move
        // order for the same taskNo get identical orderId and actionId.
        val orderId = HuarayMoveOrderService.orderIdForTaskNo(taskNo)
        val actionId = HuarayMoveOrderService.actionIdForTaskNo(taskNo)
        val topic = Vda5050Env.mqttTopic(robotInfo, serialNumber, topicOrderSuffix)
        // No RobotLsm entry is tolerated: robotState becomes null, and the deviation, mapId and
        // theta helpers each receive null.
        val smartAgv = RobotLsmService.get(robotInfo.robotId)
        val robotState = smartAgv?.robotstate
        val allowedDeviation = HuarayOrderPayloadBuilder.allowedDeviationForRobot(smartAgv)
        val mapId = HuarayOrderPayloadBuilder.mapIdFromState(
            robotState?.vdaMapId,
            robotState?.vdaZoneSetId,
            sceneId,
        )
        // With a null state this yields Math.toRadians(0.0) = 0 rad; vdaAgvThetaRad, when present,
        // wins over chasOrientation in degrees.
        val thetaRad = HuarayPathSupport.thetaRadFromState(robotState)
        val actionDesc = if (isPick) "举升测试" else "下降测试"

        val root = HuarayOrderPayloadBuilder.buildPickDropOrderBody(
            headerId,
            payloadSentAtIso,
            envelopeManufacturer,
            protocolVersion,
            serialNumber,
            orderId,
            actionId,
            nodeId,
            point,
            isPick,
            loadId,
            mapId,
            thetaRad,
            actionDesc,
            allowedDeviation,
        )
        // The pair is (topic, JSON string) in that order.
        return topic to GsonLib.toJson(root)
    }
}
