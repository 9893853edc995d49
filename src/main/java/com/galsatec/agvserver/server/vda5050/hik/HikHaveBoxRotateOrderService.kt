/*
 * Builds VDA5050 rotate orders for three cases: turning the chassis with the tray carried or held,
 * turning the chassis alone, and turning only the tray at a fixed chassis heading. Each public
 * builder reads the robot, its state and its current point from RobotLsmService and returns null
 * if any is missing. The tray cases then share one private helper that adds topic, ids, map data
 * and deviation from the scene model, while the chassis-only case does that work inline with its
 * own body builder. Each non-null result is a topic plus JSON pair.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

/**
 * VDA5050 `order`「带盘/空盘 rotate」构建。
 *
 * 机器人、状态、当前点位或场景缺失时返回 null。
 */
object HikHaveBoxRotateOrderService {

    /**
     * 原地带盘 rotate：按 [ChasRotateCmd.withTray] 计算货台动作角度（弧度），
     * 车体从当前朝向转到命令角度。
     */
    fun buildHaveBoxRotateOrderPayloadOrNull(
        robotInfo: RobotInfo,
        cmd: ChasRotateCmd,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicOrderSuffix: String,
        edgeDefaultSpeedMps: Double,
    ): Pair<String, String>? {
        // Lookups stop at the first missing piece, so a robot without state or a position yields
        // null rather than a partial order.
        val agv = RobotLsmService.get(robotInfo.robotId) ?: return null
        val state = agv.robotstate ?: return null
        val point = agv.pos() ?: return null
        // Node id falls back in order: the map node for the point, then the last reported VDA node
        // id if non-blank, then the point id; a last node id of "  " trims to empty and is
        // skipped, so point 42 becomes "42".
        val nodeId = HikPathSupport.nodeIdForPointOrNull(point)
            ?: state.vdaLastNodeId?.trim()?.takeIf { it.isNotEmpty() }
            ?: point.pointId.toString()
        // The current heading is both the start of the turn and the reference passed to
        // alignAbsoluteThetaRad for the target heading.
        val startChasThetaRad = HikPathSupport.thetaRadFromState(state)
        val endChasThetaRad = HikInstantActionsService.alignAbsoluteThetaRad(
            HikInstantActionsService.rotateAgvAngleRad(cmd.angle),
            startChasThetaRad,
        )
        // With the tray carried, the tray's world angle is recomputed for the end chassis heading,
        // converted to degrees because getBoardWorld takes degrees, then aligned against the
        // tray's current world angle.
        val boardAngleRad = if (cmd.withTray) {
            HikInstantActionsService.alignAbsoluteThetaRad(
                HikInstantActionsService.rotateAgvAngleRad(state.getBoardWorld(Math.toDegrees(endChasThetaRad))),
                HikInstantActionsService.rotateAgvAngleRad(state.getBoardWorld()),
            )
        } else {
            // Without the tray, the action angle is the tray's current world angle, so the tray is
            // asked to stay where it already points.
            HikInstantActionsService.rotateAgvAngleRad(state.getBoardWorld())
        }
        // The chassis start and end headings and the tray action angle all go to the shared
        // helper, which returns null only if the scene model is missing.
        return buildRotateOrderPayloadOrNull(
            robotInfo = robotInfo,
            taskNo = cmd.taskNo,
            serialNumber = serialNumber,
            headerId = headerId,
            topicPrefix = topicPrefix,
            topicOrderSuffix = topicOrderSuffix,
            edgeDefaultSpeedMps = edgeDefaultSpeedMps,
            nodeId = nodeId,
            x = point.x,
            y = point.y,
            state = state,
            startThetaRad = startChasThetaRad,
            endThetaRad = endChasThetaRad,
            actionAngleRad = boardAngleRad,
        )
    }

    /**
     * 空盘原地旋转车体：从当前朝向转到命令角度，不带货台动作。
     */
    fun buildEmptyRotateOrderPayloadOrNull(
        robotInfo: RobotInfo,
        cmd: ChasRotateCmd,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicOrderSuffix: String,
        edgeDefaultSpeedMps: Double,
    ): Pair<String, String>? {
        val agv = RobotLsmService.get(robotInfo.robotId) ?: return null
        val state = agv.robotstate ?: return null
        val point = agv.pos() ?: return null

        // Same node id fallback chain as the carried-tray builder.
        val nodeId = HikPathSupport.nodeIdForPointOrNull(point)
            ?: state.vdaLastNodeId?.trim()?.takeIf { it.isNotEmpty() }
            ?: point.pointId.toString()
        val startChasThetaRad = HikPathSupport.thetaRadFromState(state)
        val endChasThetaRad = HikInstantActionsService.alignAbsoluteThetaRad(
            HikInstantActionsService.rotateAgvAngleRad(cmd.angle),
            startChasThetaRad,
        )

        val timestamp = Instant.now().toString()
        val version = Vda5050Env.protocolVersion(robotInfo)
        val manufacturer = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val envelopeManu = Vda5050Env.envelopeManufacturer(robotInfo)
        val orderId = HikMoveOrderService.orderIdForTaskNo(cmd.taskNo)
        val topic = "$topicPrefix/$version/$manufacturer/$serialNumber/$topicOrderSuffix"

        // The scene model is checked only after ids and topic are built, so a missing scene still
        // returns null.
        val scene = agv.scenemodel() ?: return null
        val allowedDeviation = HikOrderPayloadBuilder.allowedDeviationFromScene(scene.info)
        val mapId = HikOrderPayloadBuilder.mapIdFromState(state.vdaMapId, state.vdaZoneSetId, scene.info.sceneId)
        val zoneSetId = HikOrderPayloadBuilder.zoneSetIdFromState(state.vdaMapId, state.vdaZoneSetId, scene.info.sceneId)

        // Position comes from the reported state posX and posY, not from the map point's
        // coordinates used by the other two builders.
        val body = HikOrderPayloadBuilder.buildEmptyRotateOrderBody(
            headerId = headerId,
            timestamp = timestamp,
            envelopeManufacturer = envelopeManu,
            protocolVersion = version,
            serialNumber = serialNumber,
            orderId = orderId,
            zoneSetId = zoneSetId,
            nodeId = nodeId,
            x = state.posX,
            y = state.posY,
            mapId = mapId,
            startThetaRad = startChasThetaRad,
            endThetaRad = endChasThetaRad,
            allowedDeviation = allowedDeviation,
            edgeMaxSpeedMps = edgeDefaultSpeedMps,
        )
        return topic to GsonLib.toJson(body)
    }

    /**
     * 货台旋转：车体朝向保持不变，货台转到给定的世界系角度 [boardWorldDeg]。
     */
    fun buildTrayRotateOrderPayloadOrNull(
        robotInfo: RobotInfo,
        taskNo: Long,
        boardWorldDeg: Double,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicOrderSuffix: String,
        edgeDefaultSpeedMps: Double,
    ): Pair<String, String>? {
        val agv = RobotLsmService.get(robotInfo.robotId) ?: return null
        val state = agv.robotstate ?: return null
        val point = agv.pos() ?: return null
        val nodeId = HikPathSupport.nodeIdForPointOrNull(point)
            ?: state.vdaLastNodeId?.trim()?.takeIf { it.isNotEmpty() }
            ?: point.pointId.toString()
        // One heading is used as both start and end, so the chassis does not turn and only the
        // tray moves.
        val chassisThetaRad = HikPathSupport.thetaRadFromState(state)
        return buildRotateOrderPayloadOrNull(
            robotInfo = robotInfo,
            taskNo = taskNo,
            serialNumber = serialNumber,
            headerId = headerId,
            topicPrefix = topicPrefix,
            topicOrderSuffix = topicOrderSuffix,
            edgeDefaultSpeedMps = edgeDefaultSpeedMps,
            nodeId = nodeId,
            x = point.x,
            y = point.y,
            state = state,
            startThetaRad = chassisThetaRad,
            endThetaRad = chassisThetaRad,
            actionAngleRad = HikInstantActionsService.rotateAgvAngleRad(boardWorldDeg),
        )
    }

    /**
     * Shared tail for the tray-carrying and tray-only rotates: fills topic, order and action ids,
     * map, zone set and deviation around the given node, position and angles.
     */
    private fun buildRotateOrderPayloadOrNull(
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicOrderSuffix: String,
        edgeDefaultSpeedMps: Double,
        nodeId: String,
        x: Double,
        y: Double,
        state: RobotState,
        startThetaRad: Double,
        endThetaRad: Double,
        actionAngleRad: Double,
    ): Pair<String, String>? {
        val timestamp = Instant.now().toString()
        val version = Vda5050Env.protocolVersion(robotInfo)
        val manufacturer = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val envelopeManu = Vda5050Env.envelopeManufacturer(robotInfo)
        val orderId = HikMoveOrderService.orderIdForTaskNo(taskNo)
        val rotateActionId = HikMoveOrderService.actionIdForTaskNo(taskNo)

        val topic = "$topicPrefix/$version/$manufacturer/$serialNumber/$topicOrderSuffix"

        // The robot is looked up again to reach its scene model, so a robot that vanished since
        // the caller's lookup also yields null.
        val scene = RobotLsmService.get(robotInfo.robotId)?.scenemodel() ?: return null
        val allowedDeviation = HikOrderPayloadBuilder.allowedDeviationFromScene(scene.info)
        val mapId = HikOrderPayloadBuilder.mapIdFromState(state.vdaMapId, state.vdaZoneSetId, scene.info.sceneId)
        val zoneSetId = HikOrderPayloadBuilder.zoneSetIdFromState(state.vdaMapId, state.vdaZoneSetId, scene.info.sceneId)

        // The chassis turn from startThetaRad to endThetaRad and the tray angle actionAngleRad go
        // into one order carrying a single action id from taskNo.
        val body = HikOrderPayloadBuilder.buildHaveBoxRotateOrderBody(
            headerId = headerId,
            timestamp = timestamp,
            envelopeManufacturer = envelopeManu,
            protocolVersion = version,
            serialNumber = serialNumber,
            orderId = orderId,
            actionId = rotateActionId,
            zoneSetId = zoneSetId,
            nodeId = nodeId,
            x = x,
            y = y,
            mapId = mapId,
            startThetaRad = startThetaRad,
            endThetaRad = endThetaRad,
            actionAngleRad = actionAngleRad,
            allowedDeviation = allowedDeviation,
            edgeMaxSpeedMps = edgeDefaultSpeedMps,
        )
        return topic to GsonLib.toJson(body)
    }
}
