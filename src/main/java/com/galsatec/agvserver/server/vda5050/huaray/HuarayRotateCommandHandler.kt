/*
 * Turns chasRotate RCS commands for Huaray VDA5050 vehicles into rotate orders on MQTT. onRcsCmd
 * filters by command type and vendor. publishRotate checks the MQTT link and the RobotLsm entry,
 * and proceedPublishRotate checks the motion gate flags. The publish then runs inside two
 * callbacks: first the stale-order gate, then the motion-ready gate. Inside, each path that
 * reaches the motion gate either marks the orderId as published or calls clearPending, so the gate
 * is not left pending. Whether cargo is on board chooses the empty or have-box payload builder;
 * buildRotatePreviewOrNull builds the same payload without sending it.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

/**
 * 华锐 chasRotate → 按车上是否载货（[HuarayLoadSupport.hasCargoOnVehicle]）下发空载或带货旋转 order。
 * [ChasRotateCmd.withTray] 只用于日志标签。
 */
object HuarayRotateCommandHandler {

    /**
     * Messages that are not ChasRotateCmd, or robots that are not Huaray VDA5050 vehicles, are
     * dropped without any log.
     */
    fun onRcsCmd(msg: RcsCmdMsg) {
        val cmd = msg.cmd as? ChasRotateCmd ?: return
        if (!shouldHandle(msg.robotId)) return
        publishRotate(msg.robotId, cmd)
    }

    /** 仅组包；不下发、不检测 MQTT。 */
    fun buildRotatePreviewOrNull(robotId: Long, cmd: ChasRotateCmd, headerId: Long): Pair<String, String>? {
        // Repeats the shouldHandle checks inline; unlike the publish path, the headerId here comes
        // from the caller rather than nextHeaderId.
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.HUARAY) return null
        val serial = VDACommandService.getVdaSerialNumber(robotInfo)
        return buildPayload(robotInfo, cmd, serial, headerId)
    }

    /**
     * Read once from Vda5050Env when the object is first initialized; every rotate payload shares
     * these values.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()
    private val edgeDefaultSpeedMps = Vda5050Env.requirePositiveDouble("VDA5050_EDGE_DEFAULT_SPEED_MPS", "1.0")

    private fun shouldHandle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val info = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(info) == Vda5050Vendor.HUARAY
    }

    private fun publishRotate(robotId: Long, cmd: ChasRotateCmd) {
        // This return happens before any gate is entered, so no pending state exists that would
        // need clearing.
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "HuarayRotate", "MQTT 没连上，旋转指令先不下发")
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(
                robotId, cmd, "MQTT 没连上，这条指令先不下发",
            )
            return
        }
        val smartAgv = RobotLsmService.get(robotId) ?: run {
            VDACommandService.log(robotId, "HuarayRotate", "未找到 RobotLsm robotId=$robotId")
            return
        }
        proceedPublishRotate(robotId, smartAgv, cmd)
    }


    private fun proceedPublishRotate(robotId: Long, smartAgv: SmartAgv2403, cmd: ChasRotateCmd) {
        // A non-null result is the refusal reason; the command is logged as blocked and never
        // reaches the gates.
        val motionRefusal = VDACommandService.vdaGateFlagsAllowMotionReason(smartAgv, cmd)
        if (motionRefusal != null) {
            VDACommandService.log(robotId, "HuarayRotate", motionRefusal)
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, motionRefusal)
            return
        }
        val robotInfo = RobotInfoService.get(robotId) ?: run {
            VDACommandService.log(robotId, "HuarayRotate", "未找到 RobotInfo robotId=$robotId")
            return
        }
        val serial = VDACommandService.getVdaSerialNumber(robotInfo)
        // Cargo state is read once and decides both the log label and which builder runs inside
        // the callbacks.
        val haveBox = HuarayLoadSupport.hasCargoOnVehicle(smartAgv.robotstate)
        // With cargo and withTray false, the label is "chasRotateFixedTray order", but the
        // have-box builder is still used; withTray changes only the label.
        val intendedLabel = when {
            !haveBox -> "emptyRotate order"
            cmd.withTray -> "haveBoxRotate order"
            else -> "chasRotateFixedTray order"
        }
        // 先确认无残留旧 order，再等车辆可运动后下发
        HuarayStaleUplinkOrderGate.ensureClearBeforeNewOrder(robotId, cmd.taskNo, intendedLabel) {
            // The publish body runs only after both gates invoke their callbacks.
            HuarayMotionPublishGate.ensureReadyForMotion(robotId, cmd.taskNo, intendedLabel) {
                if (haveBox) {
                    publishHaveBoxRotateOrder(robotId, robotInfo, cmd, serial)
                } else {
                    publishEmptyRotateOrder(robotId, robotInfo, cmd, serial)
                }
            }
        }
    }

    private fun publishEmptyRotateOrder(
        robotId: Long,
        robotInfo: RobotInfo,
        cmd: ChasRotateCmd,
        serial: String,
    ) {
        // Computed before the try so that the id marked in the gate matches the one in the log
        // text.
        val orderId = HuarayMoveOrderService.orderIdForTaskNo(cmd.taskNo)
        try {
            val pk = HuarayHaveBoxRotateOrderService.buildEmptyRotateOrderPayloadOrNull(
                robotInfo = robotInfo,
                cmd = cmd,
                serialNumber = serial,
                headerId = VDACommandService.nextHeaderId(robotInfo, serial, topicOrderSuffix),
                topicPrefix = topicPrefix,
                topicOrderSuffix = topicOrderSuffix,
                edgeDefaultSpeedMps = edgeDefaultSpeedMps,
            ) ?: run {
                VDACommandService.log(
                    robotId, "HuarayRotate",
                    "未下发 emptyRotate：组包失败",
                )
                // The gate took the slot before this ran, so it is freed before returning.
                HuarayMotionPublishGate.clearPending(robotId, "emptyRotate 组包失败")
                return
            }
            // Marked before the MQTT write; a false return from publishVdaCommandJson is undone by
            // clearPending on the next branch.
            HuarayMotionPublishGate.markOrderPublished(robotId, orderId)
            val sent = VDACommandService.publishVdaCommandJson(
                robotId, pk.first, pk.second, "emptyRotate orderId=$orderId",
            )
            if (!sent) {
                HuarayMotionPublishGate.clearPending(robotId, "emptyRotate MQTT 写入失败 $orderId")
            }
        } catch (e: Exception) {
            // Also covers exceptions thrown after markOrderPublished, so the pending slot is
            // released whatever step failed.
            HuarayMotionPublishGate.clearPending(robotId, "emptyRotate 异常")
            VDACommandService.log(robotId, "HuarayRotate", "emptyRotate 异常：${e.message}")
        }
    }

    private fun publishHaveBoxRotateOrder(
        robotId: Long,
        robotInfo: RobotInfo,
        cmd: ChasRotateCmd,
        serial: String,
    ) {
        // Same sequence as the empty-rotate path, using the have-box builder and its own log
        // labels.
        val orderId = HuarayMoveOrderService.orderIdForTaskNo(cmd.taskNo)
        try {
            val pk = HuarayHaveBoxRotateOrderService.buildHaveBoxRotateOrderPayloadOrNull(
                robotInfo = robotInfo,
                cmd = cmd,
                serialNumber = serial,
                headerId = VDACommandService.nextHeaderId(robotInfo, serial, topicOrderSuffix),
                topicPrefix = topicPrefix,
                topicOrderSuffix = topicOrderSuffix,
                edgeDefaultSpeedMps = edgeDefaultSpeedMps,
            ) ?: run {
                VDACommandService.log(
                    robotId, "HuarayRotate",
                    "未下发 haveBoxRotate：组包失败",
                )
                // Releases the slot the motion gate took before this callback ran.
                HuarayMotionPublishGate.clearPending(robotId, "haveBoxRotate 组包失败")
                return
            }
            HuarayMotionPublishGate.markOrderPublished(robotId, orderId)
            val sent = VDACommandService.publishVdaCommandJson(
                robotId, pk.first, pk.second, "haveBoxRotate orderId=$orderId",
            )
            if (!sent) {
                HuarayMotionPublishGate.clearPending(robotId, "haveBoxRotate MQTT 写入失败 $orderId")
            }
        } catch (e: Exception) {
            HuarayMotionPublishGate.clearPending(robotId, "haveBoxRotate 异常")
            VDACommandService.log(robotId, "HuarayRotate", "haveBoxRotate 异常：${e.message}")
        }
    }

    private fun buildPayload(
        robotInfo: RobotInfo,
        cmd: ChasRotateCmd,
        serial: String,
        headerId: Long,
    ): Pair<String, String>? {
        // smartAgv may be null here; its null state goes straight to hasCargoOnVehicle, which
        // alone picks the builder branch.
        val smartAgv = RobotLsmService.get(robotInfo.robotId)
        return if (HuarayLoadSupport.hasCargoOnVehicle(smartAgv?.robotstate)) {
            HuarayHaveBoxRotateOrderService.buildHaveBoxRotateOrderPayloadOrNull(
                robotInfo, cmd, serial, headerId, topicPrefix, topicOrderSuffix, edgeDefaultSpeedMps,
            )
        } else {
            HuarayHaveBoxRotateOrderService.buildEmptyRotateOrderPayloadOrNull(
                robotInfo, cmd, serial, headerId, topicPrefix, topicOrderSuffix, edgeDefaultSpeedMps,
            )
        }
    }

}
