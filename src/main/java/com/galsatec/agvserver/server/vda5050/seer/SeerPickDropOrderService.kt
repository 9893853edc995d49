/*
 * Builds MQTT topic and JSON payload pairs for two kinds of message: a pick or drop order, and a
 * pick instant action. Both builders read the protocol version, the topic manufacturer segment and
 * the envelope manufacturer for the robot from Vda5050Env. They stamp the current time and leave
 * the body to SeerOrderPayloadBuilder, then serialise it with GsonLib. The caller supplies
 * headerId and the topic prefix and suffix, and nothing is sent from here.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

object SeerPickDropOrderService {

    fun buildPickDropOrderPayload(
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        headerId: Long,
        nodeId: String,
        isPick: Boolean,
        endHeightM: Double,
        loadId: String? = null,
        usePgv: Boolean = false,
        topicPrefix: String,
        topicOrderSuffix: String,
    ): Pair<String, String> {
        // Instant.toString gives an ISO-8601 UTC timestamp.
        val ts = Instant.now().toString()
        val protocolVersion = Vda5050Env.protocolVersion(robotInfo)
        val topicSeg = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val bodyManufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        // The order id comes from the task number through SeerMoveOrderService rather than being
        // passed in.
        val orderId = SeerMoveOrderService.orderIdForTaskNo(taskNo)
        // Prefix "uagv", version "v2", segment "M", serial "S1" and suffix "order" give
        // "uagv/v2/M/S1/order".
        val topic = "$topicPrefix/$protocolVersion/$topicSeg/$serialNumber/$topicOrderSuffix"
        val body = SeerOrderPayloadBuilder.buildPickDropOrderBody(
            headerId = headerId,
            timestamp = ts,
            envelopeManufacturer = bodyManufacturer,
            protocolVersion = protocolVersion,
            serialNumber = serialNumber,
            orderId = orderId,
            taskNo = taskNo,
            nodeId = nodeId,
            isPick = isPick,
            endHeightM = endHeightM,
            loadId = loadId,
            usePgv = usePgv,
        )
        // The first element is the topic and the second is the JSON text to publish on it.
        return topic to GsonLib.toJson(body)
    }

    /**
     * Unlike the order builder, this takes no nodeId, loadId or PGV flag, and builds no orderId.
     */
    fun buildPickInstantPayload(
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        headerId: Long,
        endHeightM: Double,
        topicPrefix: String,
        topicInstantActionsSuffix: String,
    ): Pair<String, String> {
        val ts = Instant.now().toString()
        val protocolVersion = Vda5050Env.protocolVersion(robotInfo)
        val topicSeg = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val bodyManufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        // Same layout as the order topic, with only the last segment different.
        val topic = "$topicPrefix/$protocolVersion/$topicSeg/$serialNumber/$topicInstantActionsSuffix"
        val body = SeerOrderPayloadBuilder.buildPickInstantBody(
            headerId = headerId,
            timestamp = ts,
            envelopeManufacturer = bodyManufacturer,
            protocolVersion = protocolVersion,
            serialNumber = serialNumber,
            taskNo = taskNo,
            endHeightM = endHeightM,
        )
        return topic to GsonLib.toJson(body)
    }

}
