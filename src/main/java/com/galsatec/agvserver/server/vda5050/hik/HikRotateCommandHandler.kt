/*
 * Turns RCS ChasRotateCmd commands for HIK-vendor VDA5050 vehicles into VDA5050 rotate orders.
 * onRcsCmd filters by command type and vendor. publishRotate checks MQTT and the robot, and
 * proceedPublishRotate checks the gate flags and cargo, then runs the publish inside
 * HikStaleUplinkOrderGate and HikMotionPublishGate. Each publish path marks the order as published
 * in HikMotionPublishGate before the MQTT write and calls clearPending when building, writing or
 * any exception fails. buildRotatePreviewOrNull reuses the same payload choice with a
 * caller-supplied headerId and touches no gate or MQTT state.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

/**
 * 海康车 ChasRotateCmd：转为 VDA5050 旋转 order 下发。
 */
internal object HikRotateCommandHandler {

    /**
     * Any other command type, and any vehicle that is not HIK, is ignored silently.
     */
    fun onRcsCmd(msg: RcsCmdMsg) {
        val cmd = msg.cmd
        if (cmd !is ChasRotateCmd) return
        if (!shouldHandle(msg.robotId)) return
        publishRotate(msg.robotId, cmd)
    }

    /**
     * Returns null for a non-VDA vehicle, a missing RobotInfo or another vendor, or when the
     * builder returns null.
     */
    fun buildRotatePreviewOrNull(
        robotId: Long,
        cmd: ChasRotateCmd,
        headerId: Long,
    ): Pair<String, String>? {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.HIK) return null
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        return buildPayload(robotInfo, cmd, serialNumber, headerId)
    }

    /**
     * These values are read once, when the object is first initialized, and are shared by both the
     * live and preview paths.
     */
    private val topicPrefix: String = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix: String = Vda5050Env.mqttTopicOrderSuffix()
    private val edgeDefaultSpeedMps: Double =
        Vda5050Env.requirePositiveDouble("VDA5050_EDGE_DEFAULT_SPEED_MPS", "1.0")

    /**
     * These are the same checks as in buildRotatePreviewOrNull, but only a yes or no is returned.
     */
    private fun shouldHandle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val robotInfo = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.HIK
    }

    private fun publishRotate(robotId: Long, cmd: ChasRotateCmd) {
        // A disconnected broker drops the command after logging it; it is not retried or queued
        // here.
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "HikRotate", "MQTT 没连上，旋转指令先不下发")
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(
                robotId, cmd, "MQTT 没连上，这条指令先不下发",
            )
            return
        }
        // The SmartAgv2403 instance is needed for the gate flags and the cargo state used in
        // proceedPublishRotate.
        val robot = RobotLsmService.get(robotId) ?: run {
            VDACommandService.log(robotId, "HikRotate", "未找到 RobotLsm robotId=$robotId")
            return
        }
        proceedPublishRotate(robotId, robot, cmd)
    }

    private fun proceedPublishRotate(robotId: Long, robot: SmartAgv2403, cmd: ChasRotateCmd) {
        // A non-null reason means the gate flags forbid motion, so the command is logged as
        // blocked and nothing is published.
        VDACommandService.vdaGateFlagsAllowMotionReason(robot, cmd)?.let { reason ->
            VDACommandService.log(robotId, "HikRotate", reason)
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, reason)
            return
        }
        val robotInfo = RobotInfoService.get(robotId) ?: run {
            VDACommandService.log(robotId, "HikRotate", "未找到 RobotInfo robotId=$robotId")
            return
        }
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        // Cargo is read from live state. With no cargo the label is always emptyRotate, whatever
        // withTray is. With cargo, withTray only changes the label passed to the gates; the
        // payload chosen below depends on hasCargo alone.
        val hasCargo = HikLoadSupport.hasCargoOnVehicle(robot.robotstate)
        val motionLabel = when {
            !hasCargo -> "emptyRotate order"
            cmd.withTray -> "haveBoxRotate order"
            else -> "chasRotateFixedTray order"
        }
        // 先 ensureClear 再 ensureReady
        HikStaleUplinkOrderGate.ensureClearBeforeNewOrder(robotId, cmd.taskNo, motionLabel) {
            // The publish block is handed to the motion gate, and that gate is handed to the
            // stale-order gate.
            HikMotionPublishGate.ensureReadyForMotion(
                robotId = robotId,
                taskNo = cmd.taskNo,
                reason = motionLabel,
            ) {
                if (hasCargo) {
                    publishHaveBoxRotateOrder(robotId, robotInfo, cmd, serialNumber)
                } else {
                    publishEmptyRotateOrder(robotId, robotInfo, cmd, serialNumber)
                }
            }
        }
    }

    /** 空载旋转 order 组包并下发。 */
    private fun publishEmptyRotateOrder(
        robotId: Long,
        robotInfo: RobotInfo,
        cmd: ChasRotateCmd,
        serialNumber: String,
    ) {
        // This orderId is the value registered with HikMotionPublishGate and used in the log text.
        val expectedOrderId = HikMoveOrderService.orderIdForTaskNo(cmd.taskNo)
        try {
            // A header id is taken from nextHeaderId even when building then fails.
            val (topic, payload) = HikHaveBoxRotateOrderService.buildEmptyRotateOrderPayloadOrNull(
                robotInfo = robotInfo,
                cmd = cmd,
                serialNumber = serialNumber,
                headerId = VDACommandService.nextHeaderId(robotInfo, serialNumber, topicOrderSuffix),
                topicPrefix = topicPrefix,
                topicOrderSuffix = topicOrderSuffix,
                edgeDefaultSpeedMps = edgeDefaultSpeedMps,
            ) ?: run {
                VDACommandService.log(robotId, "HikRotate", "未下发 emptyRotate：组包失败")
                HikMotionPublishGate.clearPending(robotId, "emptyRotate 组包失败")
                return
            }
            // The order is marked as published before the write. A false return below undoes this
            // through clearPending.
            HikMotionPublishGate.markOrderPublished(robotId, expectedOrderId)
            val mqttOk = VDACommandService.publishVdaCommandJson(
                robotId, topic, payload, "emptyRotate orderId=$expectedOrderId",
            )
            if (!mqttOk) {
                HikMotionPublishGate.clearPending(robotId, "emptyRotate MQTT 写入失败 $expectedOrderId")
            }
        } catch (e: Exception) {
            // The catch covers exceptions from building, marking and publishing, and releases the
            // pending entry in each case.
            HikMotionPublishGate.clearPending(robotId, "emptyRotate 异常")
            VDACommandService.log(robotId, "HikRotate", "emptyRotate 异常：${e.message}")
        }
    }

    /** 带料旋转 order 组包并下发。 */
    private fun publishHaveBoxRotateOrder(
        robotId: Long,
        robotInfo: RobotInfo,
        cmd: ChasRotateCmd,
        serialNumber: String,
    ) {
        // This path follows the same sequence as publishEmptyRotateOrder and differs only in the
        // builder and the log labels.
        val expectedOrderId = HikMoveOrderService.orderIdForTaskNo(cmd.taskNo)
        try {
            val (topic, payload) = HikHaveBoxRotateOrderService.buildHaveBoxRotateOrderPayloadOrNull(
                robotInfo = robotInfo,
                cmd = cmd,
                serialNumber = serialNumber,
                headerId = VDACommandService.nextHeaderId(robotInfo, serialNumber, topicOrderSuffix),
                topicPrefix = topicPrefix,
                topicOrderSuffix = topicOrderSuffix,
                edgeDefaultSpeedMps = edgeDefaultSpeedMps,
            ) ?: run {
                VDACommandService.log(robotId, "HikRotate", "未下发 haveBoxRotate：组包失败")
                HikMotionPublishGate.clearPending(robotId, "haveBoxRotate 组包失败")
                return
            }
            HikMotionPublishGate.markOrderPublished(robotId, expectedOrderId)
            val mqttOk = VDACommandService.publishVdaCommandJson(
                robotId, topic, payload, "haveBoxRotate orderId=$expectedOrderId",
            )
            if (!mqttOk) {
                HikMotionPublishGate.clearPending(robotId, "haveBoxRotate MQTT 写入失败 $expectedOrderId")
            }
        } catch (e: Exception) {
            HikMotionPublishGate.clearPending(robotId, "haveBoxRotate 异常")
            VDACommandService.log(robotId, "HikRotate", "haveBoxRotate 异常：${e.message}")
        }
    }

    private fun buildPayload(
        robotInfo: RobotInfo,
        cmd: ChasRotateCmd,
        serialNumber: String,
        headerId: Long,
    ): Pair<String, String>? {
        // The preview has no SmartAgv2403, so cargo is looked up by robotId; the branch mirrors
        // the choice made in proceedPublishRotate.
        val hasCargo = HikLoadSupport.hasCargoOnVehicle(RobotLsmService.get(robotInfo.robotId)?.robotstate)
        return if (hasCargo) {
            HikHaveBoxRotateOrderService.buildHaveBoxRotateOrderPayloadOrNull(
                robotInfo = robotInfo,
                cmd = cmd,
                serialNumber = serialNumber,
                headerId = headerId,
                topicPrefix = topicPrefix,
                topicOrderSuffix = topicOrderSuffix,
                edgeDefaultSpeedMps = edgeDefaultSpeedMps,
            )
        } else {
            HikHaveBoxRotateOrderService.buildEmptyRotateOrderPayloadOrNull(
                robotInfo = robotInfo,
                cmd = cmd,
                serialNumber = serialNumber,
                headerId = headerId,
                topicPrefix = topicPrefix,
                topicOrderSuffix = topicOrderSuffix,
                edgeDefaultSpeedMps = edgeDefaultSpeedMps,
            )
        }
    }
}
