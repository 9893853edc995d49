/*
 * Builds the MQTT topic and JSON text of a charging order for one Huaray robot, without sending
 * it. Envelope fields come from Vda5050Env, and the order id and update id are derived from the
 * task number. Map ids, heading and allowed deviation come from the robot's live state in
 * RobotLsmService. Everything then goes to HuarayOrderPayloadBuilder.buildChargingOrderBody, and
 * the caller publishes the returned (topic, json) pair.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

/**
 * 华睿充电 order 报文构建：返回 (topic, json)。
 */
object HuarayChargeOrderService {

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
        // Instant.toString gives an ISO-8601 UTC timestamp ending in Z, taken fresh on each call.
        val ts = Instant.now().toString()
        val vdaVer = Vda5050Env.protocolVersion(robotInfo)
        val manufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        val orderId = HuarayMoveOrderService.orderIdForTaskNo(taskNo)
        // The update id reuses actionIdForTaskNo, so the same task number always yields the same
        // order id and update id.
        val ordUpdateId = HuarayMoveOrderService.actionIdForTaskNo(taskNo)
        val orderTopic = Vda5050Env.mqttTopic(robotInfo, serialNumber, topicOrderSuffix)
        // If the robot has no live state, rw and rs are null, and the null map ids and heading are
        // passed on with sceneId. The helper functions then decide the fallback.
        val rw = RobotLsmService.get(robotInfo.robotId)
        val rs = rw?.robotstate
        val allowedDeviation = HuarayOrderPayloadBuilder.allowedDeviationForRobot(rw)
        val sceneMapId = HuarayOrderPayloadBuilder.mapIdFromState(rs?.vdaMapId, rs?.vdaZoneSetId, sceneId)
        val zoneSetMapIdForNodePosition = HuarayOrderPayloadBuilder.zoneSetIdFromState(rs?.vdaMapId, rs?.vdaZoneSetId, sceneId)
        val theta = HuarayPathSupport.thetaRadFromState(rs)
        val text = HuarayOrderPayloadBuilder.buildChargingOrderBody(
            headerId, ts, manufacturer, vdaVer, serialNumber, orderId, ordUpdateId, zoneSetMapIdForNodePosition, nodeId,
            point, sceneMapId, theta, startCharging, allowedDeviation,
        )
        // The body object is serialized here, so the first element of the pair is the topic and
        // the second is the finished JSON string.
        return orderTopic to GsonLib.toJson(text)
    }
}
