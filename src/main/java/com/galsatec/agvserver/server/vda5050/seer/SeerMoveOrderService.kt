/*
 * Builds one VDA5050 move order for a robot as a pair of MQTT topic and JSON text. It looks up
 * robot info, the robot as SmartAgv2403, its scene and a planned sub-path, and returns null as
 * soon as any of these is missing. It then takes the map id and start heading from the robot
 * state, converts the planned segments into nodes and edges, and wraps them with header id,
 * timestamp and order ids before serialising with Gson. orderIdForTaskNo is shared with the move
 * handler, which uses it to mark the published order.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

object SeerMoveOrderService {

    /**
     * For example, taskNo 7 gives "order-7"; both the payload and the publish gate use this form.
     */
    fun orderIdForTaskNo(taskNo: Long): String = "order-$taskNo"

    /** 目标不可达、场景不匹配等返回 `null`。 */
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
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        val robot = RobotLsmService.get(robotId) as? SmartAgv2403 ?: return null
        val scene = robot.scenemodel() ?: return null
        // The plan's own backwardTravel is what reaches the node and edge builder, not the
        // argument.
        val plan = SeerSegmentMovePlanner.resolvePathMoveOrNull(robot, dstX, dstY, backwardTravel) ?: return null
        val st = robot.robotstate
        // State fields are read null-safely, and the scene id is passed in as well.
        val mapId = SeerPathSupport.mapIdFromState(st?.vdaMapId, st?.vdaZoneSetId, scene.info.sceneId)
        val startThetaRad = SeerPathSupport.thetaRadFromState(st)
        val plannedPath = PathListModel(plan.segments)
        // Instant.toString yields an ISO-8601 UTC string.
        val ts = Instant.now().toString()
        val vdaVer = Vda5050Env.protocolVersion(robotInfo)
        val manuSeg = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val envelopeManu = Vda5050Env.envelopeManufacturer(robotInfo)
        val orderId = orderIdForTaskNo(taskNo)
        // With prefix p, version v, manufacturer segment m, serial s and suffix o, the topic is
        // "p/v/m/s/o".
        val topic = "$topicPrefix/$vdaVer/$manuSeg/$serialNumber/$topicOrderSuffix"
        val (nodes, edges) =
            SeerOrderPayloadBuilder.nodesAndEdgesFromPath(
                plannedPath,
                speedCapMps,
                plan.nodeIds,
                edgeDefaultSpeedMps,
                mapId = mapId,
                startThetaRad = startThetaRad,
                backwardTravel = plan.backwardTravel,
            )
        val orderMsg =
            SeerOrderPayloadBuilder.buildMoveOrderBody(
                headerId,
                ts,
                envelopeManu,
                vdaVer,
                serialNumber,
                orderId,
                taskNo,
                nodes,
                edges,
            )
        // The topic and the serialised order body travel together, so callers publish the text to
        // exactly this topic.
        return topic to GsonLib.toJson(orderMsg)
    }
}
