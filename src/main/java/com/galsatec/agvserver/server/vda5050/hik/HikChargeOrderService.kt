/*
 * Builds the VDA5050 charging order for one robot and returns the MQTT topic together with the
 * serialised JSON body. Version and manufacturer segments come from Vda5050Env, the order and
 * action ids from the task number, and map, zone set, heading and allowed deviation from the
 * robot's live record in RobotLsmService. HikOrderPayloadBuilder assembles the body and GsonLib
 * turns it into the returned string.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

/**
 * VDA5050 `order` 充电相关构建。
 */
object HikChargeOrderService {

    /**
     * 构建充电 order，返回 (topic, JSON 负载)。
     */
    fun buildChargingOrderPayload(
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        headerId: Long,
        nodeId: String,
        point: PointModel,
        startCharging: Boolean,
        topicPrefix: String,
        topicOrderSuffix: String,
        sceneId: Long,
    ): Pair<String, String> {
        // ISO-8601 UTC instant string, taken fresh on each call.
        val timestamp = Instant.now().toString()
        val version = Vda5050Env.protocolVersion(robotInfo)
        val manufacturer = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val envelopeManu = Vda5050Env.envelopeManufacturer(robotInfo)
        // Both the order id and the single charging action id come from taskNo alone.
        val orderId = HikMoveOrderService.orderIdForTaskNo(taskNo)
        val chargingActionId = HikMoveOrderService.actionIdForTaskNo(taskNo)

        // With prefix "uagv", version "v2", manufacturer "M", serial "S1" and suffix "order" this
        // gives "uagv/v2/M/S1/order".
        val topic = "$topicPrefix/$version/$manufacturer/$serialNumber/$topicOrderSuffix"

        // The robot record may be absent here; unlike the rotate builders this method does not
        // return null but passes the nullable robot and state on.
        val agv = RobotLsmService.get(robotInfo.robotId)
        val state = agv?.robotstate
        val allowedDeviation = HikOrderPayloadBuilder.allowedDeviationForRobot(agv)
        // When state is null both map and zone set lookups get null VDA ids, leaving the caller's
        // sceneId as the only real input.
        val mapId = HikOrderPayloadBuilder.mapIdFromState(state?.vdaMapId, state?.vdaZoneSetId, sceneId)
        val zoneSetId = HikOrderPayloadBuilder.zoneSetIdFromState(state?.vdaMapId, state?.vdaZoneSetId, sceneId)
        val thetaRad = HikPathSupport.thetaRadFromState(state)

        val body = HikOrderPayloadBuilder.buildChargingOrderBody(
            headerId = headerId,
            timestamp = timestamp,
            envelopeManufacturer = envelopeManu,
            protocolVersion = version,
            serialNumber = serialNumber,
            orderId = orderId,
            actionId = chargingActionId,
            zoneSetId = zoneSetId,
            nodeId = nodeId,
            point = point,
            mapId = mapId,
            thetaRad = thetaRad,
            startCharging = startCharging,
            allowedDeviation = allowedDeviation,
        )
        return topic to GsonLib.toJson(body)
    }
}
