/*
 * Builds the MQTT topic and JSON body of a VDA5050 order for a HIK move, and derives order and
 * action IDs from the task number. buildMoveOrderPayloadOrNull gathers robot info, the LSM vehicle
 * and its scene, and resolves the move with HikSegmentMovePlanner. It then hands the map and
 * zone-set IDs, allowed deviation and resolved path to HikOrderPayloadBuilder for nodes, edges and
 * body, and serializes the result with GsonLib. It returns null as soon as any lookup or path
 * resolution fails.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

/** 海康 move 路径组包。 */
object HikMoveOrderService {
    /**
     * For example, taskNo 42 gives "order-42". HikMoveCommandHandler uses this whenever no
     * non-blank override is given.
     */
    fun orderIdForTaskNo(taskNo: Long): String = "order-$taskNo"

    /** 单动作的 actionId：action-{taskNo}。 */
    fun actionIdForTaskNo(taskNo: Long): String = "action-$taskNo"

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
        radarMode: Int = 1,
        /** 非空时替代 order 默认 id；空则用 [orderIdForTaskNo]。 */
        orderIdOverride: String? = null,
    ): Pair<String, String>? {
        // Each missing lookup returns null without logging. HikMoveCommandHandler logs the reasons
        // afterwards.
        val info = RobotInfoService.get(robotId) ?: return null
        val agv: SmartAgv2403 = RobotLsmService.get(robotId) ?: return null
        val scene = agv.scenemodel() ?: return null
        val resolved = HikSegmentMovePlanner.resolvePathMoveOrNull(agv, dstX, dstY, backwardTravel) ?: return null
        // Instant.toString gives an ISO-8601 UTC timestamp for the order header.
        val ts = Instant.now().toString()
        val ver = Vda5050Env.protocolVersion(info)
        val mfrTopic = Vda5050Env.mqttTopicManufacturerSegment(info)
        val mfrBody = Vda5050Env.envelopeManufacturer(info)
        val orderId =
            orderIdOverride?.trim()?.takeIf { it.isNotEmpty() } ?: orderIdForTaskNo(taskNo)
        // The topic is made of five segments joined by "/": prefix, protocol version, topic
        // manufacturer segment, serial number and order suffix. The header manufacturer comes
        // separately from envelopeManufacturer.
        val topic = "$topicPrefix/$ver/$mfrTopic/$serialNumber/$topicOrderSuffix"
        // robotstate may be null. In that case null map and zone-set IDs are passed along with the
        // scene ID.
        val state = agv.robotstate
        val zoneSetId = HikOrderPayloadBuilder.zoneSetIdFromState(
            state?.vdaMapId, state?.vdaZoneSetId, scene.info.sceneId
        )
        val mapId = HikOrderPayloadBuilder.mapIdFromState(
            state?.vdaMapId, state?.vdaZoneSetId, scene.info.sceneId
        )
        val allowedDeviation = HikOrderPayloadBuilder.allowedDeviationFromScene(scene.info)
        // Node and edge lists are built from the resolved path, speed cap, default edge speed,
        // heading in radians from state, allowed deviation and radar mode.
        val pair = HikOrderPayloadBuilder.nodesAndEdgesFromPath(
            resolved, speedCapMps, mapId, edgeDefaultSpeedMps,
            HikPathSupport.thetaRadFromState(state), allowedDeviation, radarMode,
        )
        val nodes = pair.first
        val edges = pair.second
        return topic to GsonLib.toJson(
            HikOrderPayloadBuilder.buildMoveOrderBody(
                headerId = headerId, timestamp = ts, envelopeManufacturer = mfrBody, protocolVersion = ver, serialNumber = serialNumber,
                orderId = orderId, zoneSetId = zoneSetId, nodes = nodes, edges = edges,
            ),
        )
    }
}
