/*
 * Builds VDA 5050 order payloads for in-place rotations of a Huaray vehicle in three forms:
 * chassis and load together, the chassis alone, and the load alone. Each public method reads live
 * state and position from RobotLsmService and resolves the current node id through the same
 * three-step fallback. It converts degree targets to radians aligned to the present heading. The
 * load variants share buildRotateOrderPayloadOrNull, while the empty rotation builds its body
 * directly. Missing state, position or scene returns null, so nothing is sent.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

object HuarayHaveBoxRotateOrderService {

    /**
     * 华睿载物态旋转：车体与载具同步旋转，节点动作 `rotateAGVnLoad`。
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
        // Each of these three lookups returns null for the whole method, so a robot with no live
        // state, state object or position produces no order.
        val rw = RobotLsmService.get(robotInfo.robotId) ?: return null
        val rs = rw.robotstate ?: return null
        val z = rw.pos() ?: return null
        // The node id comes from the point mapping first. If that fails, it uses the state's last
        // node id, trimmed, but only when non-blank. Otherwise it uses the point id as text. For
        // example, a last node id of "  " trims to empty and falls through to pointId.
        val nodeId = HuarayPathSupport.nodeIdForPointOrNull(z)
            ?: rs.vdaLastNodeId?.trim()?.takeIf { it.isNotEmpty() }
            ?: z.pointId.toString()
        // The current heading in radians serves as the rotation's start angle and as the reference
        // for aligning the target.
        val curTheta = HuarayPathSupport.thetaRadFromState(rs)

        // cmd.angle：小车相对地图的「目标绝对朝向」（度），按当前车身朝向对齐。
        val chasTargetAbsRad = HuarayInstantActionsService.alignAbsoluteThetaRad(
            HuarayInstantActionsService.rotateAgvAngleRad(cmd.angle),
            curTheta,
        )
        /**
         * 载具角度：
         * - `withTray=true`：取车身转到目标朝向后的托盘绝对角，按当前托盘角对齐；
         * - `withTray=false`：保持当前托盘绝对角。
         */
        val actionAngleRad = if (cmd.withTray) {
            // The chassis target goes back to degrees so getBoardWorld can give the tray's world
            // angle after the chassis reaches it. That angle is then aligned to the tray's current
            // world angle.
            val endChasDeg = Math.toDegrees(chasTargetAbsRad)
            HuarayInstantActionsService.alignAbsoluteThetaRad(
                HuarayInstantActionsService.rotateAgvAngleRad(rs.getBoardWorld(endChasDeg)),
                HuarayInstantActionsService.rotateAgvAngleRad(rs.getBoardWorld()),
            )
        } else {
            // Without the tray, the action angle is the tray's current world angle, so the load
            // holds its map orientation while the chassis turns.
            HuarayInstantActionsService.rotateAgvAngleRad(rs.getBoardWorld())
        }
        // The start heading is curTheta, the end heading is the aligned chassis target, and the
        // node action rotateAGVnLoad carries actionAngleRad.
        return buildRotateOrderPayloadOrNull(
            robotInfo, cmd.taskNo, serialNumber,
            headerId, topicPrefix, topicOrderSuffix,
            edgeDefaultSpeedMps, nodeId, z.x, z.y, rs,
            curTheta, chasTargetAbsRad, actionAngleRad,
            "rotateAGVnLoad", "车体与载具同步旋转",
        )
    }

    /**
     * 空车旋转：cmd.angle 为地图绝对朝向（度，目标车身角）。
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
        // These are the same three null checks and node-id fallback as the load rotation.
        val rw = RobotLsmService.get(robotInfo.robotId) ?: return null
        val rs = rw.robotstate ?: return null
        val z = rw.pos() ?: return null
        val nodeId = HuarayPathSupport.nodeIdForPointOrNull(z)
            ?: rs.vdaLastNodeId?.trim()?.takeIf { it.isNotEmpty() }
            ?: z.pointId.toString()
        val curTheta = HuarayPathSupport.thetaRadFromState(rs)
        // cmd.angle is taken as the absolute target heading in degrees and aligned to the current
        // heading, as in the load rotation.
        val chasTargetAbsRad = HuarayInstantActionsService.alignAbsoluteThetaRad(
            HuarayInstantActionsService.rotateAgvAngleRad(cmd.angle),
            curTheta,
        )
        val ts = Instant.now().toString()
        val vdaVer = Vda5050Env.protocolVersion(robotInfo)
        val manufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        val orderId = HuarayMoveOrderService.orderIdForTaskNo(cmd.taskNo)
        val orderTopic = Vda5050Env.mqttTopic(robotInfo, serialNumber, topicOrderSuffix)
        // The scene is required here for the map ids and allowed deviation. Without it, the method
        // returns null after the envelope fields are already computed.
        val scene = rw.scenemodel() ?: return null
        val allowedDeviation = HuarayOrderPayloadBuilder.allowedDeviationFromScene(scene.info)
        val sceneMapId = HuarayOrderPayloadBuilder.mapIdFromState(rs.vdaMapId, rs.vdaZoneSetId, scene.info.sceneId)
        val zoneSetMapIdForNodePosition = HuarayOrderPayloadBuilder.zoneSetIdFromState(rs.vdaMapId, rs.vdaZoneSetId, scene.info.sceneId)
        // Unlike the shared builder, no action id is passed. The node position comes from
        // rs.posX/rs.posY, where the other variants use the resolved point's x and y.
        val text = HuarayOrderPayloadBuilder.buildEmptyRotateOrderBody(
            headerId,
            ts,
            manufacturer,
            vdaVer,
            serialNumber,
            orderId,
            zoneSetMapIdForNodePosition,
            nodeId,
            rs.posX,
            rs.posY,
            sceneMapId,
            curTheta,
            chasTargetAbsRad,
            allowedDeviation,
            edgeDefaultSpeedMps,
        )
        return orderTopic to GsonLib.toJson(text)
    }

    /**
     * 仅转载具：车身朝向不变，`rotateLoad` 转到目标托盘朝向。
     */
    fun buildTrayRotateOrderPayloadOrNull(
        robotInfo: RobotInfo,
        taskNo: Long,
        /** 目标托盘朝向（度） */
        boardWorldDeg: Double,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicOrderSuffix: String,
        edgeDefaultSpeedMps: Double,
    ): Pair<String, String>? {
        val rw = RobotLsmService.get(robotInfo.robotId) ?: return null
        val rs = rw.robotstate ?: return null
        val z = rw.pos() ?: return null
        val nodeId = HuarayPathSupport.nodeIdForPointOrNull(z)
            ?: rs.vdaLastNodeId?.trim()?.takeIf { it.isNotEmpty() }
            ?: z.pointId.toString()
        // The current heading is passed as both start and end angle below, so the chassis stays
        // still and only the load turns.
        val theta = HuarayPathSupport.thetaRadFromState(rs)
        // The tray target is only converted to radians and is not aligned to the current tray
        // angle, unlike the withTray branch above.
        val targetBoardWorldRad = HuarayInstantActionsService.rotateAgvAngleRad(boardWorldDeg)
        return buildRotateOrderPayloadOrNull(
            robotInfo,
            taskNo,
            serialNumber,
            headerId,
            topicPrefix,
            topicOrderSuffix,
            edgeDefaultSpeedMps,
            nodeId,
            z.x,
            z.y,
            rs,
            theta,
            theta,
            targetBoardWorldRad,
            "rotateLoad",
            "仅转载具",
        )
    }

    /**
     * 组装带节点旋转动作的 order；场景缺失时返回 null。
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
        nodeActionType: String,
        actionDescription: String,
    ): Pair<String, String>? {
        // The timestamp, protocol version and manufacturer are built the same way as in the empty
        // rotation, so all three variants share their envelope.
        val ts = Instant.now().toString()
        val vdaVer = Vda5050Env.protocolVersion(robotInfo)
        val manufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        val orderId = HuarayMoveOrderService.orderIdForTaskNo(taskNo)
        // The action id and order id both derive from the task number, so rebuilding for the same
        // task gives the same ids.
        val actionId = HuarayMoveOrderService.actionIdForTaskNo(taskNo)
        val orderTopic = Vda5050Env.mqttTopic(robotInfo, serialNumber, topicOrderSuffix)
        // The scene is looked up again from RobotLsmService rather than passed in, so it can be
        // null here even if the caller's lookups succeeded. In that case the method returns null.
        val scene = RobotLsmService.get(robotInfo.robotId)?.scenemodel() ?: return null
        val allowedDeviation = HuarayOrderPayloadBuilder.allowedDeviationFromScene(scene.info)
        val sceneMapId = HuarayOrderPayloadBuilder.mapIdFromState(state.vdaMapId, state.vdaZoneSetId, scene.info.sceneId)
        val zoneSetMapIdForNodePosition = HuarayOrderPayloadBuilder.zoneSetIdFromState(state.vdaMapId, state.vdaZoneSetId, scene.info.sceneId)
        val text = HuarayOrderPayloadBuilder.buildHaveBoxRotateOrderBody(
            headerId,
            ts,
            manufacturer,
            vdaVer,
            serialNumber,
            orderId,
            actionId,
            zoneSetMapIdForNodePosition,
            nodeId,
            x,
            y,
            sceneMapId,
            startThetaRad,
            endThetaRad,
            actionAngleRad,
            allowedDeviation,
            edgeDefaultSpeedMps,
            nodeActionType,
            actionDescription,
        )
        // Returns the topic first and the serialized order body second, the same pair shape as the
        // other order builders.
        return orderTopic to GsonLib.toJson(text)
    }
}
