/*
 * Turns chassis forward and backward commands for SEER VDA5050 vehicles into MQTT order messages
 * and publishes them. onRcsCmd filters by command type, VDA5050 flag, vendor, MQTT connection and
 * robot presence, then proceedPublishMove runs three more blocking checks before calling
 * publishMoveOrder. publishMoveOrder plans the sub-path and nests the stale-uplink-order gate and
 * the motion-publish gate, so the payload is only built and sent inside their callbacks. After
 * that, a build failure, a false publish result or an exception each call
 * SeerMotionPublishGate.clearPending, while markOrderPublished is called before the publish
 * attempt.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

/**
 * 把前进/后退指令转换为 SEER 车的 VDA5050 move order 并下发。
 */
object SeerMoveCommandHandler {

    /** 依次检查各道闸门；任一返回拦截原因则记日志并跳过 order。 */
    private fun proceedPublishMove(
        robotId: Long,
        robot: SmartAgv2403,
        cmd: IRcsCmd,
        serialNumber: String,
        dstX: Double,
        dstY: Double,
        backwardTravel: Boolean?,
    ) {
        // The gates run in a fixed order, and the first non-null reason ends proceedPublishMove
        // through the return inside let, so later gates are not evaluated.
        VDACommandService.vdaGateFlagsAllowMotionReason(robot, cmd)?.let { reason ->
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, reason)
            return
        }
        // Receives the destination and travel direction so that a move judged redundant is logged
        // and dropped rather than sent again.
        SeerUplinkOrderResumeSupport.redundantMoveSkipReasonOrNull(robotId, dstX, dstY, backwardTravel)
            ?.let { reason ->
                VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, reason)
                return
            }
        // A null result lets the move continue; any reason is logged against the command like the
        // other gates.
        SeerMovePoseRecovery.blockReasonOrTriggerTranslate(robotId)?.let { reason ->
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, reason)
            return
        }
        // Both branches look the same but smart-cast to different types to read taskNo, dstX, dstY
        // and speed; any other command type is ignored.
        when (cmd) {
            is ChasForwardCmd ->
                publishMoveOrder(robotId, cmd, cmd.taskNo, cmd.dstX, cmd.dstY, cmd.speed, serialNumber)
            is ChasBackwardCmd ->
                publishMoveOrder(robotId, cmd, cmd.taskNo, cmd.dstX, cmd.dstY, cmd.speed, serialNumber)
            else -> Unit
        }
    }

    /**
     * Entry point for each command message; unrelated commands, non-VDA5050 robots, unknown robots
     * and non-SEER vendors return silently, and only a lost MQTT connection is logged.
     */
    fun onRcsCmd(msg: RcsCmdMsg) {
        val cmd = msg.cmd
        if (cmd !is ChasForwardCmd && cmd !is ChasBackwardCmd) return
        if (!Vda5050Env.isVda5050Vehicle(msg.robotId)) return

        val robotInfo = RobotInfoService.get(msg.robotId) ?: return
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.SEER) return

        // Disconnection is the only early exit that is logged as a block reason for the command.
        if (!VDAConnectionService.isConnected()) {
            val reason = "MQTT 没连上，这条指令先不下发"
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(msg.robotId, cmd, reason)
            return
        }

        val robot = RobotLsmService.get(msg.robotId) ?: return
        // The else branch only completes the when expression, because the earlier type check
        // already excluded other commands.
        val (dstX, dstY) = when (cmd) {
            is ChasForwardCmd -> cmd.dstX to cmd.dstY
            is ChasBackwardCmd -> cmd.dstX to cmd.dstY
            else -> return
        }
        // Forward is explicitly false here, and this value feeds only the redundancy check;
        // publishMoveOrder derives its own direction from the command.
        val backwardTravel = when (cmd) {
            is ChasForwardCmd -> false
            is ChasBackwardCmd -> true
            else -> null
        }
        // Resolved once and passed through to both the header id and the order topic.
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        proceedPublishMove(msg.robotId, robot, cmd, serialNumber, dstX, dstY, backwardTravel)
    }

    /**
     * Read once when the object is first initialised, then reused for every order topic.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()
    /**
     * Default edge speed in metres per second from the named variable, falling back to "1.0"; it
     * is passed to the payload builder alongside the per-command speed cap.
     */
    private val edgeDefaultSpeedMps =
        Vda5050Env.requirePositiveDouble("VDA5050_EDGE_DEFAULT_SPEED_MPS", "1.0")

    /**
     * Overload with no command: block reasons are not logged per command, and the travel direction
     * resolves to null.
     */
    internal fun publishMoveOrder(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
    ) {
        publishMoveOrder(robotId, null, taskNo, dstX, dstY, speedCapMps, serialNumber)
    }

    private fun publishMoveOrder(
        robotId: Long,
        cmd: IRcsCmd?,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
    ) {
        // 仅后退指令显式标记倒车，其余交由规划器自行判断
        val backwardTravel = (cmd as? ChasBackwardCmd)?.let { true }
        // The plan is resolved here only to derive edge ids for the stale-order gate; the payload
        // builder plans the path again.
        val plan =
            RobotLsmService.get(robotId)?.let { agv ->
                SeerSegmentMovePlanner.resolvePathMoveOrNull(agv, dstX, dstY, backwardTravel)
            }
        // Null when the robot is unknown or no plan is found, and the gate receives that null.
        val orderEdgeIds = plan?.nodeIds?.let { Vda5050MoveEdgePath.edgeIdsFromNodeIds(it) }
        val reason = "move order order-$taskNo"
        // publishMoveOrderAfterGate runs only if both gates invoke their callbacks, the
        // stale-order gate first.
        SeerStaleUplinkOrderGate.ensureClearBeforeNewOrder(robotId, taskNo, reason, orderEdgeIds) {
            SeerMotionPublishGate.ensureReadyForMotion(robotId, taskNo, reason) {
                publishMoveOrderAfterGate(robotId, cmd, taskNo, dstX, dstY, speedCapMps, serialNumber)
            }
        }
    }

    private fun publishMoveOrderAfterGate(
        robotId: Long,
        cmd: IRcsCmd?,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
    ) {
        try {
            val robotInfo = RobotInfoService.get(robotId) ?: return
            // The header id is taken before the payload is built, using the order topic suffix.
            val headerId = VDACommandService.nextHeaderId(robotInfo, serialNumber, topicOrderSuffix)
            val backwardTravel = (cmd as? ChasBackwardCmd)?.let { true }
            val payload =
                buildMoveOrderPayloadOrNull(robotId, taskNo, dstX, dstY, speedCapMps, serialNumber, headerId, backwardTravel)
            if (payload == null) {
                // Re-runs the build constraints one by one to name the failing step, with a
                // generic text if none is named.
                val reason = diagnoseMoveOrderBuildFailureReason(robotId, taskNo, dstX, dstY) ?: "order 组包失败"
                if (cmd != null) {
                    VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, reason)
                }
                SeerMotionPublishGate.clearPending(robotId, "order 组包失败 order-$taskNo")
                return
            }
            val (topic, text) = payload
            // Same id the payload carries, e.g. taskNo 42 gives "order-42".
            val orderId = SeerMoveOrderService.orderIdForTaskNo(taskNo)
            // Marked before the MQTT write; if the write returns false, clearPending releases it
            // again.
            SeerMotionPublishGate.markOrderPublished(robotId, orderId)
            val ok =
                VDACommandService.publishVdaCommandJson(
                    robotId,
                    topic,
                    text,
                    "order move orderId=$orderId",
                )
            if (!ok) {
                SeerMotionPublishGate.clearPending(robotId, "order MQTT 写入失败 $orderId")
            }
        } catch (e: Exception) {
            // Clears the pending state, then logs the exception message against the command if
            // there is one.
            SeerMotionPublishGate.clearPending(robotId, "move order 异常")
            cmd?.let { VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, it, e.message ?: "异常") }
        }
    }

    /**
     * Public wrapper that adds this object's topic prefix, order suffix and default edge speed.
     */
    fun buildMoveOrderPayloadOrNull(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
        headerId: Long,
        backwardTravel: Boolean? = null,
    ): Pair<String, String>? {
        return SeerMoveOrderService.buildMoveOrderPayloadOrNull(
            robotId,
            taskNo,
            dstX,
            dstY,
            speedCapMps,
            serialNumber,
            headerId,
            topicPrefix,
            topicOrderSuffix,
            edgeDefaultSpeedMps,
            backwardTravel,
        )
    }

    /** 与 [buildMoveOrderPayloadOrNull] 同一约束链，逐项给出组包失败原因。 */
    private fun diagnoseMoveOrderBuildFailureReason(robotId: Long, taskNo: Long, dstX: Double, dstY: Double): String? {
        // The checks follow the build's data order: robot, scene, current point, target point,
        // robot type, sub-path.
        val robot = RobotLsmService.get(robotId) ?: return "RobotLsmService 中无该车 robotId=$robotId"
        val scene = robot.scenemodel() ?: return "车体场景 scenemodel() 为空"
        val pos = robot.pos() ?: return "当前位姿未匹配到地图点 pos=null robot=(${robot.posx()}, ${robot.posy()})"
        val dst = scene.pointOf(dstX, dstY) ?: return "目标坐标未匹配到地图点 目标=($dstX, $dstY)"
        if (robot !is SmartAgv2403) return "非 SmartAgv2403 robotId=$robotId"
        SeerSegmentMovePlanner.resolvePathMoveOrNull(robot, dstX, dstY)
            ?: return "子路径截断失败 src=${pos.pointId} dst=${dst.pointId} robot=(${robot.posx()}, ${robot.posy()})"
        // Every check passed, so the failure is attributed to the later payload steps.
        return "order 组包失败（子路径已通过校验，请查 SeerMoveOrderService）"
    }

}
