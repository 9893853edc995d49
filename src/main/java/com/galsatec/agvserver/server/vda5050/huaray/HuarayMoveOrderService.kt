/*
 * Builds the MQTT topic and JSON body of a Huaray VDA5050 move order for an RCS taskNo. It looks
 * up the robot info and the RCS robot, resolves the segment move plan, and takes the map id, zone
 * set id and allowed deviation from the robot state and scene. The plan becomes nodes and edges,
 * which are wrapped with the header fields. A failed lookup or plan yields null.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

/**
 * 按 RCS **taskNo** 构建华睿 VDA5050 **order** 路径拓扑载荷。
 */
object HuarayMoveOrderService {

    /** RCS 任务号 → VDA5050 `order.orderId`。 */
    fun orderIdForTaskNo(taskNo: Long): String = "order-$taskNo"

    /**
     * For example, taskNo 7 gives "action-7".
     */
    fun actionIdForTaskNo(taskNo: Long): String = "action-$taskNo"

    /**
     * @param edgeDefaultSpeedMps edge 默认速度（**`VDA5050_EDGE_DEFAULT_SPEED_MPS`**）。
     * @param backwardTravel `true` 后退行驶，`false` 前进，`null` 不指定。
     */
    fun buildMoveOrderPayloadOrNull(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicOrderSuffix: String,
        edgeDefaultSpeedMps: Double,
        backwardTravel: Boolean? = null,
    ): Pair<String, String>? {
        // Each missing lookup or unresolved plan returns null without logging; the caller logs the
        // cause.
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        val agv = RobotLsmService.get(robotId) ?: return null
        val scene = agv.scenemodel() ?: return null
        val plan = HuaraySegmentMovePlanner.resolvePathMoveOrNull(agv, dstX, dstY, backwardTravel) ?: return null
        // Instant.toString gives an ISO-8601 UTC timestamp.
        val ts = Instant.now().toString()
        val protocolVersion = Vda5050Env.protocolVersion(robotInfo)
        val manufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        val orderId = orderIdForTaskNo(taskNo)
        val topic = Vda5050Env.mqttTopic(robotInfo, serialNumber, topicOrderSuffix)
        // The robot state may be null; the builder then gets null VDA map and zone ids along with
        // the scene id.
        val state: RobotState? = agv.robotstate
        val zoneSetId =
            HuarayOrderPayloadBuilder.zoneSetIdFromState(state?.vdaMapId, state?.vdaZoneSetId, scene.info.sceneId)
        val mapId =
            HuarayOrderPayloadBuilder.mapIdFromState(state?.vdaMapId, state?.vdaZoneSetId, scene.info.sceneId)
        val allowedDeviation = HuarayOrderPayloadBuilder.allowedDeviationFromScene(scene.info)
        // The current heading, in radians from the robot state, is passed along with the speed cap
        // and default speed.
        val (nodes, edges) = HuarayOrderPayloadBuilder.nodesAndEdgesFromPath(
            plan,
            speedCapMps,
            mapId,
            edgeDefaultSpeedMps,
            HuarayPathSupport.thetaRadFromState(state),
            allowedDeviation,
        )
        val body = HuarayOrderPayloadBuilder.buildMoveOrderBody(
            headerId = headerId,
            timestamp = ts,
            envelopeManufacturer = manufacturer,
            protocolVersion = protocolVersion,
            serialNumber = serialNumber,
            orderId = orderId,
            zoneSetId = zoneSetId,
            nodes = nodes,
            edges = edges,
        )
        // The pair holds the topic first and the serialized order JSON second.
        return topic to GsonLib.toJson(body)
    }
}
