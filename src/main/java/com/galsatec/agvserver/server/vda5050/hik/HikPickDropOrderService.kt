/*
 * Builds the MQTT topic and JSON body for a one-node pick or drop order. Envelope fields come from
 * Vda5050Env, and orderId/actionId are derived from taskNo by HikMoveOrderService. Map id, heading
 * and allowed deviation are taken from the robot's live state. HikOrderPayloadBuilder assembles
 * the body, and the result is returned as a (topic, json) pair; nothing is published here.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

/**
 * 举升 / 下降 order 组包层。
 */
internal object HikPickDropOrderService {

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
        val timestamp = Instant.now().toString()
        val version = Vda5050Env.protocolVersion(robotInfo)
        val topicMfr = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val manufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        val orderId = HikMoveOrderService.orderIdForTaskNo(taskNo)
        val actionId = HikMoveOrderService.actionIdForTaskNo(taskNo)
        // The topic is prefix/version/manufacturer segment/serialNumber/order suffix, so a wrong
        // serialNumber sends the order to another vehicle's topic.
        val topic = "$topicPrefix/$version/$topicMfr/$serialNumber/$topicOrderSuffix"
        // When no live robot is found, state is null and the heading falls back to 0.0 in
        // thetaRadFromState.
        val robot = RobotLsmService.get(robotInfo.robotId)
        val state = robot?.robotstate
        val allowedDeviation = HikOrderPayloadBuilder.allowedDeviationForRobot(robot)
        val mapId = HikOrderPayloadBuilder.mapIdFromState(state?.vdaMapId, state?.vdaZoneSetId, sceneId)
        val thetaRad = HikPathSupport.thetaRadFromState(state)
        // Only the description text depends on isPick here; isPick is also passed to the builder.
        val desc = if (isPick) "举升测试" else "下降测试"
        val body = HikOrderPayloadBuilder.buildPickDropOrderBody(
            headerId,
            timestamp,
            manufacturer,
            version,
            serialNumber,
            orderId,
            actionId,
            nodeId,
            point,
            isPick,
            loadId,
            mapId,
            thetaRad,
            desc,
            allowedDeviation,
        )
        return topic to GsonLib.toJson(body)
    }
}
