/*
 * Turns RCS forward and backward chassis commands for Huaray-vendor VDA5050 vehicles into a
 * VDA5050 move order published over MQTT. onRcsCmd filters by command type, vehicle kind, vendor
 * and MQTT connection. proceedPublishMove then applies the motion gate flags and the
 * redundant-move check. publishMoveOrder runs the publish through the stale-uplink-order gate and
 * then the motion publish gate. Inside their callbacks, publishMoveOrderAfterPauseGate builds the
 * payload with HuarayMoveOrderService, marks the order published and writes it, and clears the
 * gate's pending state on any build failure, write failure or exception.
 */
package com.galsatec.agvserver.server.vda5050.huaray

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
import kotlin.math.roundToInt

/**
 * 华睿直连：滚动 move **order**（[HuarayMoveOrderService]）。
 *
 * 处理 **`IRcsCmd`** 中的前进/后退指令；仅当目标小车为 VDA5050 车且信封厂商为华睿（[Vda5050Env.isVda5050Vehicle] + [Vda5050Env.envelopeVendor]）才会组包并经 MQTT 下发。
 */
object HuarayMoveCommandHandler {

    /**
     * Returns silently for commands that do not concern a Huaray VDA5050 vehicle; only the
     * MQTT-down and missing-robot cases are logged.
     */
    fun onRcsCmd(msg: RcsCmdMsg) {
        val cmd = msg.cmd ?: return
        if (cmd !is ChasForwardCmd && cmd !is ChasBackwardCmd) return
        if (!Vda5050Env.isVda5050Vehicle(msg.robotId)) return
        val robotInfo = RobotInfoService.get(msg.robotId) ?: return
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.HUARAY) return
        // When MQTT is down the command is logged and dropped; nothing here queues it for later.
        if (!VDAConnectionService.isConnected()) {
            val reason = "MQTT 没连上，这条指令先不下发"
            VDACommandService.log(msg.robotId, "HuarayMove", reason)
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(msg.robotId, cmd, reason)
            return
        }
        val agv = RobotLsmService.get(msg.robotId) ?: run {
            VDACommandService.log(msg.robotId, "HuarayMove", "未找到对应小车 robotId=${msg.robotId}（RCS RobotLsm）")
            return
        }
        // The earlier type check has already returned for every other command type, so the else
        // branch only completes the when.
        val (dstX, dstY, backwardTravel) = when (cmd) {
            is ChasForwardCmd -> Triple(cmd.dstX, cmd.dstY, false)
            is ChasBackwardCmd -> Triple(cmd.dstX, cmd.dstY, true)
            else -> return
        }
        // The serial number is resolved once here and is reused for the MQTT topic and for the
        // header id.
        val sn = VDACommandService.getVdaSerialNumber(robotInfo)
        proceedPublishMove(msg.robotId, agv, cmd, sn, dstX, dstY, backwardTravel)
    }

    /**
     * These values are read once, when the object is first initialized, so later environment
     * changes are not picked up.
     */
    private val topicPrefix: String = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix: String = Vda5050Env.mqttTopicOrderSuffix()
    /**
     * The value is read once, with "1.0" passed as the default text, and is used as the edge speed
     * in every order built by this object.
     */
    private val edgeDefaultSpeedMps: Double =
        Vda5050Env.requirePositiveDouble("VDA5050_EDGE_DEFAULT_SPEED_MPS", "1.0")

    private fun proceedPublishMove(
        robotId: Long,
        agv: SmartAgv2403,
        cmd: IRcsCmd,
        serialNumber: String,
        dstX: Double,
        dstY: Double,
        backwardTravel: Boolean,
    ) {
        // A non-null reason means the gate flags forbid motion; it is logged both to the command
        // log and to the preview log.
        val blockReason = VDACommandService.vdaGateFlagsAllowMotionReason(agv, cmd)
        if (blockReason != null) {
            VDACommandService.log(robotId, "HuarayMove", blockReason)
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, blockReason)
            return
        }
        // A redundant move is reported only through the preview log, not through
        // VDACommandService.log.
        HuarayUplinkOrderResumeSupport.redundantMoveSkipReasonOrNull(robotId, dstX, dstY, backwardTravel)?.let { skipReason ->
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, skipReason)
            return
        }
        // The direction is fixed by the command type here rather than taken from the
        // backwardTravel parameter; for other command types nothing is published.
        when (cmd) {
            is ChasForwardCmd -> publishMoveOrder(
                robotId,
                cmd.taskNo,
                cmd.dstX,
                cmd.dstY,
                cmd.speed,
                serialNumber,
                backwardTravel = false,
            )
            is ChasBackwardCmd -> publishMoveOrder(
                robotId,
                cmd.taskNo,
                cmd.dstX,
                cmd.dstY,
                cmd.speed,
                serialNumber,
                backwardTravel = true,
            )
            else -> {}
        }
    }

    /**
     * Public entry that also accepts a null direction, meaning unspecified. The build and publish
     * run only inside the callbacks of the stale uplink order gate and, within it, the motion
     * publish gate.
     */
    fun publishMoveOrder(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
        backwardTravel: Boolean? = null,
    ) {
        // This is null when the robot is unknown or no path move resolves; the stale-order gate
        // receives that null as is.
        val newMoveEdgeIds = RobotLsmService.get(robotId)
            ?.let { HuaraySegmentMovePlanner.resolvePathMoveOrNull(it, dstX, dstY, backwardTravel) }
            ?.nodeIds
            ?.let(Vda5050MoveEdgePath::edgeIdsFromNodeIds)
        // For example, taskNo 42 gives the label "move order order-42".
        val motionLabel = "move order ${HuarayMoveOrderService.orderIdForTaskNo(taskNo)}"
        HuarayStaleUplinkOrderGate.ensureClearBeforeNewOrder(robotId, taskNo, motionLabel, newMoveEdgeIds) {
            HuarayMotionPublishGate.ensureReadyForMotion(
                robotId = robotId,
                taskNo = taskNo,
                reason = motionLabel,
            ) {
                publishMoveOrderAfterPauseGate(
                    robotId = robotId,
                    taskNo = taskNo,
                    dstX = dstX,
                    dstY = dstY,
                    speedCapMps = speedCapMps,
                    serialNumber = serialNumber,
                    backwardTravel = backwardTravel,
                )
            }
        }
    }

    private fun publishMoveOrderAfterPauseGate(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
        backwardTravel: Boolean?,
    ) {
        // Any exception from lookup, build or publish is logged and clears the pending motion
        // state.
        try {
            val info = RobotInfoService.get(robotId) ?: return
            val headerId = VDACommandService.nextHeaderId(info, serialNumber, topicOrderSuffix)
            val built = buildMoveOrderPayloadOrNull(
                robotId,
                taskNo,
                dstX,
                dstY,
                speedCapMps,
                serialNumber,
                headerId,
                backwardTravel,
            )
            // On a failed build, the first failing planning step is logged and pending state is
            // cleared so the motion gate is not left waiting.
            if (built == null) {
                logMoveOrderBuildFailure(robotId, taskNo, dstX, dstY, speedCapMps)
                HuarayMotionPublishGate.clearPending(
                    robotId,
                    "order 组包失败 ${HuarayMoveOrderService.orderIdForTaskNo(taskNo)}",
                )
                return
            }
            val (topic, payload) = built
            val orderId = HuarayMoveOrderService.orderIdForTaskNo(taskNo)
            // The order is marked published before the MQTT write, and a failed write is followed
            // by clearPending.
            HuarayMotionPublishGate.markOrderPublished(robotId, orderId)
            val ok = VDACommandService.publishVdaCommandJson(
                robotId,
                topic,
                payload,
                failureLogContext = "order move orderId=$orderId",
            )
            if (!ok) {
                HuarayMotionPublishGate.clearPending(
                    robotId,
                    "order MQTT 写入失败 $orderId",
                )
            }
        } catch (e: Exception) {
            VDACommandService.log(robotId, "HuarayMove", "未下发：异常 ${e.javaClass.simpleName}: ${e.message}")
            // The label uses the same "order-<taskNo>" form that orderIdForTaskNo produces.
            HuarayMotionPublishGate.clearPending(robotId, "order move 异常 order-$taskNo")
        }
    }

    /**
     * Wraps HuarayMoveOrderService by adding this object's topic prefix, topic suffix and default
     * edge speed; it returns the topic and JSON pair, or null.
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
    ): Pair<String, String>? =
        HuarayMoveOrderService.buildMoveOrderPayloadOrNull(
            robotId = robotId,
            taskNo = taskNo,
            dstX = dstX,
            dstY = dstY,
            speedCapMps = speedCapMps,
            serialNumber = serialNumber,
            headerId = headerId,
            topicPrefix = topicPrefix,
            topicOrderSuffix = topicOrderSuffix,
            edgeDefaultSpeedMps = edgeDefaultSpeedMps,
            backwardTravel = backwardTravel,
        )

    /**
     * Repeats the planning steps in order and logs only the first one that fails; it changes no
     * state and returns nothing.
     */
    private fun logMoveOrderBuildFailure(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
    ) {
        val agv = RobotLsmService.get(robotId) ?: run {
            VDACommandService.log(robotId, "HuarayMove", "未下发：RobotLsmService 中无该车 robotId=$robotId")
            return
        }
        val scene = agv.scenemodel() ?: run {
            VDACommandService.log(robotId, "HuarayMove", "未下发：车体场景 scenemodel() 为空")
            return
        }
        val pos = agv.pos() ?: run {
            VDACommandService.log(
                robotId,
                "HuarayMove",
                "未下发：当前位姿未匹配到地图点 pos=null robot=(${agv.posx()}, ${agv.posy()})",
            )
            return
        }
        val dst = scene.pointOf(dstX, dstY) ?: run {
            VDACommandService.log(robotId, "HuarayMove", "未下发：目标坐标未匹配到地图点 目标=($dstX, $dstY)")
            return
        }
        // The heading is rounded to whole degrees, so 89.6 becomes 90, before it is passed to path
        // search.
        val chasangle = agv.chasangle().roundToInt()
        // An empty path is treated the same as no path.
        val plannedPath = scene.findShortestPath(pos, dst, chasangle, 0, emptySet(), false)
            ?.takeIf { !it.isEmpty() }
        if (plannedPath == null) {
            VDACommandService.log(
                robotId,
                "HuarayMove",
                "未下发：findShortestPath 无路径 src=${pos.pointId} dst=${dst.pointId} chasangle=$chasangle",
            )
            return
        }
        if (plannedPath.pointList.isEmpty()) {
            VDACommandService.log(robotId, "HuarayMove", "未下发：路径点列为空 taskNo=$taskNo")
            return
        }
        // This is called without the direction argument, so the planner's default direction
        // applies.
        if (HuaraySegmentMovePlanner.resolvePathMoveOrNull(agv, dstX, dstY) == null) {
            VDACommandService.log(
                robotId,
                "HuarayMove",
                "未下发：无法解析当前子路径 move（车不在规划路径直线段上、曲线段、或 pointname 无效）",
            )
            return
        }
        // This is the last check; if it finds no reason, the failure is not logged.
        HuarayPathSupport.nodeIdsRejectReason(plannedPath.pointList)?.let { reason ->
            VDACommandService.log(robotId, "HuarayMove", "未下发：$reason")
        }
    }
}
