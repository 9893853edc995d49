/*
 * Turns straight-line chassis moves (forward and backward commands from RCS) into VDA5050 order
 * messages published over MQTT, for VDA5050 vehicles whose envelope vendor is HIK. onRcsCmd
 * filters by command type, vehicle flag, vendor, MQTT connection and presence in RobotLsmService,
 * then proceedPublishMove applies the gate-flag check and the redundant-move check.
 * publishMoveOrder does the publish only inside two nested gate callbacks: the stale uplink order
 * gate first, then the motion readiness gate. publishMoveOrderAfterPauseGate builds the payload
 * through HikMoveOrderService, marks the order as published in HikMotionPublishGate, and clears
 * that pending mark when the build fails, the MQTT write fails or an exception is thrown. After a
 * build failure, logMoveOrderBuildFailure re-runs the scene, position, destination and path
 * lookups to log the first one that fails.
 */
package com.galsatec.agvserver.server.vda5050.hik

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
 * Hik 厂商在 VDA 车上把直行类 RCS 指令转为 VDA5050 **`order`** 发布。
 */
object HikMoveCommandHandler {
    /**
     * These three values are read once, when the object is first used, so later environment
     * changes have no effect on the topic or the default edge speed.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()
    /**
     * "1.0" is supplied as the default, and the value is passed to HikMoveOrderService as the
     * default edge speed in m/s.
     */
    private val edgeDefaultSpeedMps = Vda5050Env.requirePositiveDouble(
        "VDA5050_EDGE_DEFAULT_SPEED_MPS",
        "1.0"
    )

    /**
     * Returns silently for commands that are not moves, non-VDA5050 vehicles, robots without info,
     * and vendors other than HIK. It logs only a lost MQTT connection or a robot that is missing
     * from RobotLsmService.
     */
    fun onRcsCmd(msg: RcsCmdMsg) {
        // 仅处理“直行类”RCS 指令。
        val cmd = msg.cmd
        // Every other command type is dropped with no log entry.
        if (cmd !is ChasForwardCmd && cmd !is ChasBackwardCmd) return

        // This check has to come before the RobotInfoService lookup, so vehicles that are not
        // VDA5050 never reach vendor resolution.
        if (!Vda5050Env.isVda5050Vehicle(msg.robotId)) return
        val info = RobotInfoService.get(msg.robotId) ?: return
        // 只处理海康车。
        if (Vda5050Env.envelopeVendor(info) != Vda5050Vendor.HIK) {
            return
        }

        // When MQTT is down, the command is logged as blocked and then discarded. It is not queued
        // or retried later.
        if (!VDAConnectionService.isConnected()) {
            val reason = "MQTT 没连上，这条指令先不下发"
            VDACommandService.log(msg.robotId, "HikMove", reason)
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(msg.robotId, cmd, reason)
            return
        }

        val agv = RobotLsmService.get(msg.robotId)
        if (agv == null) {
            VDACommandService.log(msg.robotId, "HikMove", "未找到对应小车 robotId=${msg.robotId}（RCS RobotLsm）")
            return
        }

        // Direction is fixed by the command class: forward gives backwardTravel=false and backward
        // gives true. The else branch cannot run after the type check above, but it keeps the
        // three vals definitely assigned.
        val dstX: Double
        val dstY: Double
        val backwardTravel: Boolean
        when (cmd) {
            is ChasForwardCmd -> {
                dstX = cmd.dstX
                dstY = cmd.dstY
                backwardTravel = false
            }
            is ChasBackwardCmd -> {
                dstX = cmd.dstX
                dstY = cmd.dstY
                backwardTravel = true
            }
            else -> return
        }

        // The same serial number is later used both for the header ID sequence and as a topic
        // segment.
        val vdaSn = VDACommandService.getVdaSerialNumber(info)
        proceedPublishMove(msg.robotId, agv, cmd, vdaSn, dstX, dstY, backwardTravel)
    }

    private fun proceedPublishMove(
        robotId: Long,
        agv: SmartAgv2403,
        cmd: IRcsCmd,
        vdaSn: String,
        dstX: Double,
        dstY: Double,
        backwardTravel: Boolean
    ) {
        // Gate flags are checked before redundancy. A non-null reason is written both to the
        // HikMove log and to the downlink preview log.
        val gateReason = VDACommandService.vdaGateFlagsAllowMotionReason(agv, cmd)
        if (gateReason != null) {
            VDACommandService.log(robotId, "HikMove", gateReason)
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, gateReason)
            return
        }

        // 判定为重复的 move 时跳过，不再下发 order。
        val redundant = HikUplinkOrderResumeSupport.redundantMoveSkipReasonOrNull(
            robotId, dstX, dstY, backwardTravel = backwardTravel
        )
        // Unlike a gate rejection, a redundant move is recorded only in the downlink preview log
        // and not in the HikMove log.
        if (redundant != null) {
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, redundant)
            return
        }

        // cmd is matched again to read taskNo, speed and mode. speed becomes the speed cap, mode
        // becomes radarMode, and any other command type publishes nothing.
        when (cmd) {
            is ChasForwardCmd -> publishMoveOrder(
                robotId = robotId, taskNo = cmd.taskNo,
                dstX = cmd.dstX, dstY = cmd.dstY,
                speedCapMps = cmd.speed, serialNumber = vdaSn, backwardTravel = false,
                radarMode = cmd.mode
            )

            is ChasBackwardCmd -> publishMoveOrder(
                robotId = robotId, taskNo = cmd.taskNo,
                dstX = cmd.dstX, dstY = cmd.dstY,
                speedCapMps = cmd.speed, serialNumber = vdaSn, backwardTravel = true,
                radarMode = cmd.mode
            )
        }
    }

    /**
     * @param orderIdOverride 非空时作为 order 顶层 orderId（否则用 order-{taskNo}）。
     */
    fun publishMoveOrder(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
        backwardTravel: Boolean? = null,
        radarMode: Int = 1,
        orderIdOverride: String? = null,
    ) {
        // The new move's path is resolved before gating so its edge IDs can be compared by the
        // stale-order gate. If the robot or the path cannot be resolved, null edge IDs are passed
        // instead.
        val agvForStale = RobotLsmService.get(robotId) as? SmartAgv2403
        val resolvedForStale = agvForStale?.let {
            HikSegmentMovePlanner.resolvePathMoveOrNull(it, dstX, dstY, backwardTravel)
        }
        val newMoveEdgeIds = resolvedForStale?.nodeIds?.let { Vda5050MoveEdgePath.edgeIdsFromNodeIds(it) }
        // A trimmed, non-blank override wins. Otherwise the ID is order-{taskNo}: for example,
        // taskNo 42 with override "  " gives "order-42".
        val orderIdPeek = orderIdOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: HikMoveOrderService.orderIdForTaskNo(taskNo)
        val moveContext = "move order $orderIdPeek"

        // Publishing happens only if the stale-order gate invokes its block and the motion gate
        // then invokes its own block. The same context string is passed to both gates.
        HikStaleUplinkOrderGate.ensureClearBeforeNewOrder(
            robotId, taskNo, moveContext, newMoveEdgeIds
        ) {
            HikMotionPublishGate.ensureReadyForMotion(robotId, taskNo, moveContext) {
                publishMoveOrderAfterPauseGate(
                    robotId,
                    taskNo,
                    dstX,
                    dstY,
                    speedCapMps,
                    serialNumber,
                    backwardTravel,
                    radarMode,
                    orderIdOverride,
                )
            }
        }
    }

    /**
     * When info is missing, it returns without clearing pending. A build failure, a failed MQTT
     * write or an exception each call clearPending.
     */
    private fun publishMoveOrderAfterPauseGate(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        vdaSn: String,
        backwardTravel: Boolean?,
        radarMode: Int,
        orderIdOverride: String?,
    ) {
        try {
            val info = RobotInfoService.get(robotId) ?: return
            // The header ID is taken before the payload is built, from the info, serial number and
            // order suffix.
            val hid = VDACommandService.nextHeaderId(info, vdaSn, topicOrderSuffix)
            val payload = buildMoveOrderPayloadOrNull(
                robotId, taskNo, dstX, dstY, speedCapMps, vdaSn, hid, backwardTravel, radarMode,
                orderIdOverride,
            )
            // On a null payload, the cause is logged and the pending state in HikMotionPublishGate
            // is released.
            if (payload == null) {
                logMoveOrderBuildFailure(robotId, taskNo, dstX, dstY, speedCapMps)
                HikMotionPublishGate.clearPending(
                    robotId, "order 组包失败 ${HikMoveOrderService.orderIdForTaskNo(taskNo)}"
                )
                return
            }
            val (topic, json) = payload
            val orderIdForLog = orderIdOverride?.trim()?.takeIf { it.isNotEmpty() }
                ?: HikMoveOrderService.orderIdForTaskNo(taskNo)
            // The order is marked as published before the MQTT write, so a failed write has to
            // undo it through clearPending below.
            HikMotionPublishGate.markOrderPublished(robotId, orderIdForLog)
            val published = VDACommandService.publishVdaCommandJson(
                robotId, topic, json, "order move orderId=$orderIdForLog"
            )
            if (!published) {
                HikMotionPublishGate.clearPending(robotId, "order MQTT 写入失败 $orderIdForLog")
            }
        } catch (e: Exception) {
            // Any exception inside the build or publish is logged with its class name and message,
            // and the pending state is cleared.
            VDACommandService.log(robotId, "HikMove", "未下发：异常 ${e.javaClass.simpleName}: ${e.message}")
            HikMotionPublishGate.clearPending(robotId, "order move 异常 ${HikMoveOrderService.orderIdForTaskNo(taskNo)}")
        }
    }

    /** 组装 move order 的 topic 与 JSON。 */
    fun buildMoveOrderPayloadOrNull(
        robotId: Long,
        taskNo: Long,
        dstX: Double,
        dstY: Double,
        speedCapMps: Double,
        serialNumber: String,
        headerId: Long,
        backwardTravel: Boolean? = null,
        radarMode: Int = 1,
        orderIdOverride: String? = null,
    ): Pair<String, String>? =
        HikMoveOrderService.buildMoveOrderPayloadOrNull(
            robotId, taskNo, dstX, dstY, speedCapMps, serialNumber, headerId,
            topicPrefix, topicOrderSuffix, edgeDefaultSpeedMps, backwardTravel, radarMode,
            orderIdOverride,
        )

    /**
     * Diagnostics only: checks run in order, the first failure is logged, and no state is changed.
     * If every check passes, nothing is logged.
     */
    private fun logMoveOrderBuildFailure(
        robotId: Long, taskNo: Long, dstX: Double, dstY: Double, speedCapMps: Double
    ) {
        val agv = RobotLsmService.get(robotId)
        if (agv == null) {
            VDACommandService.log(robotId, "HikMove", "未下发：RobotLsmService 中无该车 robotId=$robotId")
            return
        }
        val scene = agv.scenemodel()
        if (scene == null) {
            VDACommandService.log(robotId, "HikMove", "未下发：车体场景 scenemodel() 为空")
            return
        }
        val src = agv.pos()
        if (src == null) {
            VDACommandService.log(
                robotId,
                "HikMove",
                "未下发：当前位姿未匹配到地图点 pos=null robot=(${agv.posx()}, ${agv.posy()})"
            )
            return
        }
        val dst = scene.pointOf(dstX, dstY)
        if (dst == null) {
            VDACommandService.log(robotId, "HikMove", "未下发：目标坐标未匹配到地图点 目标=($dstX, $dstY)")
            return
        }
        // The chassis angle is rounded to whole degrees before the path search, for example 89.6
        // becomes 90.
        val chasDeg = agv.chasangle().roundToInt()
        val path = scene.findShortestPath(src, dst, chasDeg, 0, emptySet(), false)
        if (path == null || path.isEmpty()) {
            VDACommandService.log(
                robotId, "HikMove",
                "未下发：findShortestPath 无路径 src=${src.pointId} dst=${dst.pointId} chasangle=$chasDeg"
            )
            return
        }
        if (path.pointList.isEmpty()) {
            VDACommandService.log(robotId, "HikMove", "未下发：路径点列为空 taskNo=$taskNo")
            return
        }
        // Resolution is tried with backwardTravel=null, whatever direction the failed order used.
        val resolved = HikSegmentMovePlanner.resolvePathMoveOrNull(agv, dstX, dstY, null)
        if (resolved == null) {
            VDACommandService.log(
                robotId, "HikMove",
                "未下发：无法解析当前子路径 move（车不在规划路径直线段上、曲线段、或 pointname 无效）"
            )
            return
        }
        // A node-ID rejection reason from the path's point list is logged last, only if one is
        // returned.
        HikPathSupport.nodeIdsRejectReason(path.pointList)?.let { reason ->
            VDACommandService.log(robotId, "HikMove", "未下发：$reason")
        }
    }
}
