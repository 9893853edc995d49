/*
 * Builds the MQTT topic and JSON body for a ZHIQIAN in-place rotation order without publishing it.
 * It reads the robot's live state and chooses a node id. It aligns the commanded heading to the
 * current heading and passes these, together with the envelope fields from Vda5050Env, to
 * ZhiqianPayloadBuilder. It returns null if the robot, its state, its position or every node id
 * source is missing.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib

import java.time.Instant

object ZhiqianRotateOrderService {

    /**
     * 组装「原地自转」`order` 报文但**不发布**。
     */
    fun buildInPlaceRotateOrderPayloadOrNull(
        robotInfo: RobotInfo,
        cmd: ChasRotateCmd,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicOrderSuffix: String,
    ): Pair<String, String>? {
        val robot = RobotLsmService.get(robotInfo.robotId) ?: return null
        val st = robot.robotstate ?: return null
        val pos = robot.pos() ?: return null

        // Node id fallbacks, in order: the node mapped to the position, then the trimmed non-empty
        // last VDA node id, then the point id as a string if it is positive. For example, pointId
        // 42 gives "42"; pointId 0 with no other source gives null.
        val nodeId = ZhiqianPathSupport.nodeIdForPointOrNull(pos)
            ?: st.vdaLastNodeId?.trim()?.takeIf { it.isNotEmpty() }
            ?: pos.pointId.takeIf { it > 0L }?.toString()
            ?: return null

        val thetaCur = ZhiqianPathSupport.thetaRadFromState(st)
        // The theta sent is the result of alignAbsoluteThetaRad on the commanded target and the
        // current heading, not cmd.angle itself.
        val thetaTarget = ZhiqianAngleSupport.alignAbsoluteThetaRad(
            ZhiqianAngleSupport.targetHeadingRad(cmd.angle),
            thetaCur,
        )

        val timestamp = Instant.now().toString()
        val headerVersion = Vda5050Env.protocolVersion(robotInfo)
        val topicId = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val manufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        val orderId = ZhiqianIds.orderIdForTaskNo(cmd.taskNo)

        // Shape: <prefix>/<protocol version>/<manufacturer segment>/<serial>/<order suffix>.
        val topic = "$topicPrefix/$headerVersion/$topicId/$serialNumber/$topicOrderSuffix"
        // x and y are the robot's current position, so the order rotates at the point where the
        // robot already stands.
        val body = ZhiqianPayloadBuilder.buildInPlaceRotateOrderBody(
            headerId = headerId,
            timestamp = timestamp,
            envelopeManufacturer = manufacturer,
            protocolVersion = headerVersion,
            serialNumber = serialNumber,
            orderId = orderId,
            nodeId = nodeId,
            x = st.posX,
            y = st.posY,
            thetaRad = thetaTarget,
        )
        return Pair(topic, GsonLib.toJson(body))
    }
}
