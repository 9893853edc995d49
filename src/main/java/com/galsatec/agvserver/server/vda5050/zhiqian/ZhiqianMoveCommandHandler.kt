/*
 * Turns chassis forward and backward RCS commands into a published VDA5050 order for robots whose
 * envelope vendor is ZHIQIAN. onRcsCmd filters by command type and vehicle, resolves the serial
 * number, and hands off to publishMoveAfterChecks. publishMoveAfterChecks checks the MQTT
 * connection, the RobotLsm entry and the motion gate, in that order. It then builds and publishes
 * the order through ZhiqianMoveOrderService inside a Vda5050PublishDelay.afterReady block.
 * publishMoveOrder enters the same path with a null cmd, and buildMoveOrderPayloadOrNull only
 * builds. The topic prefix, order suffix and default edge speed are read once from Vda5050Env and
 * shared by every path.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050PublishDelay
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

/**
 * 直行 / 后退指令处理器：发布 VDA5050 **order**。
 */
object ZhiqianMoveCommandHandler {
    /**
     * 仅组 MQTT topic + JSON，不发布；非 zhiqian 车或信息缺失时返回 null。
     */
    fun buildMoveOrderPayloadOrNull(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
        headerId: Long,
        backwardTravel: Boolean = false,
    ): Pair<String, String>? {
        // Unlike shouldHandle, this checks only the vendor and not isVda5050Vehicle, and the
        // caller supplies the header id.
        val info = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(info) != Vda5050Vendor.ZHIQIAN) return null
        return ZhiqianMoveOrderService.buildMoveOrderPayloadOrNull(
            robotInfo = info,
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
    }

    /**
     * Initialized once with the object, so topics built here and in publishMoveAfterChecks use the
     * same prefix and suffix.
     */
    private val topicPrefix: String = Vda5050Env.mqttTopicPrefix()

    private val topicOrderSuffix: String = Vda5050Env.mqttTopicOrderSuffix()

    /**
     * Read via requirePositiveDouble with fallback text "1.0"; the order service uses it whenever
     * the given speed cap is not above zero.
     */
    private val edgeDefaultSpeedMps: Double =
        Vda5050Env.requirePositiveDouble("VDA5050_EDGE_DEFAULT_SPEED_MPS", "1.0")

    /**
     * 跳过 [shouldHandle] 与运动闸（cmd 为 null），直接组包并发布 order。
     */
    internal fun publishMoveOrder(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
        backwardTravel: Boolean = false,
    ) {
        // The caller's serial number is used as is, and neither the vendor nor the vehicle type is
        // checked on this path.
        publishMoveAfterChecks(
            robotId = robotId,
            cmd = null,
            taskNo = taskNo,
            dstXMapUnits = dstX,
            dstYMapUnits = dstY,
            speedCapMps = speedCapMps,
            serial = serialNumber,
            backwardTo = backwardTravel,
        )
    }

    /**
     * 处理直行 / 后退指令：仅当为 VDA5050 车且厂商为 zhiqian 时发布 order。
     */
    fun onRcsCmd(msg: RcsCmdMsg) {
        val cmd = msg.cmd
        // Any other command type is ignored, so the handler can receive every RcsCmdMsg.
        if (cmd !is ChasForwardCmd && cmd !is ChasBackwardCmd) return
        if (!shouldHandle(msg.robotId)) return
        // ChasBackwardCmd 走反向 order：buildTwoNodeOrderBody 中 edge 朝向取 π。
        val backwardTo = cmd is ChasBackwardCmd
        val dstXMapUnits: Double
        val dstYMapUnits: Double
        val speedCapMps: Double
        // Both branches read the same fields, but each needs its own smart cast; the else branch
        // keeps the three vals assigned on all paths, as Kotlin requires.
        when (cmd) {
            is ChasForwardCmd -> { dstXMapUnits = cmd.dstX; dstYMapUnits = cmd.dstY; speedCapMps = cmd.speed }
            is ChasBackwardCmd -> { dstXMapUnits = cmd.dstX; dstYMapUnits = cmd.dstY; speedCapMps = cmd.speed }
            else -> return
        }
        publishMove(
            robotId = msg.robotId,
            cmd = cmd,
            taskNo = (cmd as RcsCmdBase).taskNo,
            dstXMapUnits = dstXMapUnits,
            dstYMapUnits = dstYMapUnits,
            speedCapMps = speedCapMps,
            backwardTo = backwardTo,
        )
    }

    /**
     * All three must hold: VDA5050 vehicle, known RobotInfo, and ZHIQIAN envelope vendor.
     */
    private fun shouldHandle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val info = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(info) == Vda5050Vendor.ZHIQIAN
    }

    private fun publishMove(
        robotId: Long,
        cmd: IRcsCmd,
        taskNo: Long,
        dstXMapUnits: Double,
        dstYMapUnits: Double,
        speedCapMps: Double,
        backwardTo: Boolean,
    ) {
        // A missing RobotInfo returns silently, without the blocked-downlink log.
        val info = RobotInfoService.get(robotId) ?: return
        val serial = VDACommandService.getVdaSerialNumber(info)
        publishMoveAfterChecks(
            robotId = robotId,
            cmd = cmd,
            taskNo = taskNo,
            dstXMapUnits = dstXMapUnits,
            dstYMapUnits = dstYMapUnits,
            speedCapMps = speedCapMps,
            serial = serial,
            backwardTo = backwardTo,
        )
    }

    /**
     * @param cmd 经 [publishMoveOrder] 进入时为 `null`，此时跳过运动闸与下发拦截日志。
     * @param backwardTo true 时 order 的 edge 朝向取 π（后退）。
     */
    private fun publishMoveAfterChecks(
        robotId: Long,
        cmd: IRcsCmd?,
        taskNo: Long,
        dstXMapUnits: Double,
        dstYMapUnits: Double,
        speedCapMps: Double,
        serial: String,
        backwardTo: Boolean,
    ) {
        // A blocked-downlink log is written only when a real command is present, because
        // logDownlinkBlockedIfPreviewAvailable needs the cmd.
        if (!VDAConnectionService.isConnected()) {
            val reason = "MQTT 没连上，这条指令先不下发"
            if (cmd != null) VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, reason)
            return
        }
        val robot = RobotLsmService.get(robotId) ?: run {
            VDACommandService.log(robotId, "ZhiqianMove", "未找到 RobotLsm robotId=$robotId")
            return
        }
        if (cmd != null) {
            // A non-null reason means the gate flags forbid motion, so the order is dropped and
            // the reason is logged twice: as a general log and as a blocked downlink.
            VDACommandService.vdaGateFlagsAllowMotionReason(robot, cmd)?.let { reason ->
                VDACommandService.log(robotId, "ZhiqianMove", reason)
                VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, reason)
                return
            }
        }
        // RobotInfo is read again here because this method does not receive it, and
        // publishMoveOrder never looked it up.
        val info = RobotInfoService.get(robotId) ?: return
        // The id is derived the same way the order service derives it, so the log label matches
        // the orderId in the payload.
        val moveOrderId = ZhiqianIds.orderIdForTaskNo(taskNo)
        Vda5050PublishDelay.afterReady(robotId, "move orderId=$moveOrderId") {
            try {
                // The header id is taken inside the delayed block, right before building, rather
                // than when the command arrives.
                val hdr = VDACommandService.nextHeaderId(info, serial, topicOrderSuffix)
                val pair = ZhiqianMoveOrderService.buildMoveOrderPayloadOrNull(
                    robotInfo = info,
                    taskNo = taskNo,
                    dstX = dstXMapUnits,
                    dstY = dstYMapUnits,
                    speedCapMps = speedCapMps,
                    serialNumber = serial,
                    headerId = hdr,
                    topicPrefix = topicPrefix,
                    topicOrderSuffix = topicOrderSuffix,
                    edgeDefaultSpeedMps = edgeDefaultSpeedMps,
                    backwardTravel = backwardTo,
                )
                // Null here means the RobotLsm entry, its robotstate, or every start-node source
                // was missing.
                if (pair == null) {
                    val reason = "order 组包失败（缺起点/终点 nodeId）"
                    VDACommandService.log(robotId, "ZhiqianMove", reason)
                    if (cmd != null) VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, reason)
                    return@afterReady
                }
                val (topic, payload) = pair
                VDACommandService.publishVdaCommandJson(robotId, topic, payload, "move orderId=$moveOrderId")
            } catch (e: Exception) {
                VDACommandService.log(robotId, "ZhiqianMove", "move 异常：${e.message}")
            }
        }
    }
}
