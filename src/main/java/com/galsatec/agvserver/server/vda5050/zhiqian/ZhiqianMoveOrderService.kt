/*
 * Builds the MQTT topic and JSON body of a two-node VDA5050 order, from the robot's current
 * position to dstX/dstY. It returns null when the RobotLsm entry, its robotstate or a start node
 * id is missing. The end node always resolves, falling back to a formatted coordinate string.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib

import java.time.Instant
import java.util.Locale

/**
 * 点到点移动：以 dstX/dstY 为终点组 VDA5050 `order`（topic + JSON）。
 */
object ZhiqianMoveOrderService {

    fun buildMoveOrderPayloadOrNull(
        robotInfo: RobotInfo,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicOrderSuffix: String,
        edgeDefaultSpeedMps: Double,
        backwardTravel: Boolean,
    ): Pair<String, String>? {
        val robot = RobotLsmService.get(robotInfo.robotId) ?: return null
        val st = robot.robotstate ?: return null
        val scene = robot.scenemodel()
        val startPt = robot.pos()
        val endPt = scene?.pointOf(dstX, dstY)
        // Fallback order for the start node: the trimmed point name of the current position, then
        // the non-blank vdaLastNodeId, then the numeric pointId; if none exists, no order is
        // built.
        val startNodeId = startPt?.let { ZhiqianPathSupport.nodeIdForPointOrNull(it) }
            ?: st.vdaLastNodeId?.trim()?.takeIf { it.isNotEmpty() }
            ?: startPt?.pointId?.toString()
            ?: return null
        // If the destination maps to no named point, it uses the point id; with no point at all,
        // dstX=12.5 and dstY=-3 give "12.500,-3.000". Locale.US keeps the dot decimal separator.
        val endNodeId = endPt?.let { ZhiqianPathSupport.nodeIdForPointOrNull(it) }
            ?: endPt?.pointId?.toString()
            ?: String.format(Locale.US, "%.3f,%.3f", dstX, dstY)
        // The current heading is used for both nodes, so the order asks for no rotation at the
        // end.
        val theta = ZhiqianPathSupport.thetaRadFromState(st)
        val ts = Instant.now().toString()
        val protoVer = Vda5050Env.protocolVersion(robotInfo)
        val mfr = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val emfr = Vda5050Env.envelopeManufacturer(robotInfo)
        val orderId = ZhiqianIds.orderIdForTaskNo(taskNo)
        // For example, prefix "uagv", version "v2", segment "m" and serial "S1" with suffix
        // "order" give "uagv/v2/m/S1/order".
        val topic = "$topicPrefix/$protoVer/$mfr/$serialNumber/$topicOrderSuffix"
        // A cap of 0.0 or below means no cap, so 0.0 becomes edgeDefaultSpeedMps, while 0.8 stays
        // 0.8.
        val speed = if (speedCapMps > 0.0) speedCapMps else edgeDefaultSpeedMps
        val body = ZhiqianPayloadBuilder.buildTwoNodeOrderBody(
                headerId = headerId,
                timestamp = ts,
                envelopeManufacturer = emfr,
                protocolVersion = protoVer,
                serialNumber = serialNumber,
                orderId = orderId,
                startNodeId = startNodeId,
                endNodeId = endNodeId,
                startX = st.posX,
                startY = st.posY,
                startThetaRad = theta,
                endX = dstX,
                endY = dstY,
                endThetaRad = theta,
                edgeMaxSpeedMps = speed,
                edgeOrientationRad = if (backwardTravel) Math.PI else 0.0,
            )

        return topic to GsonLib.toJson(body)
    }

}
