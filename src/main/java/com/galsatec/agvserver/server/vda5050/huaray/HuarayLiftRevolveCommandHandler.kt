/*
 * Turns a LiftRevolveCmd for a Huaray VDA5050 robot into a tray-rotation order sent on the order
 * topic. The command's relative yaw is added to the chassis heading to get a world angle.
 * HuarayStaleUplinkOrderGate must then clear before HuarayMotionPublishGate runs the block that
 * builds and publishes the order. Unlike the lift handler, failures here are only logged, and
 * nothing is returned to the caller.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env

/**
 * 华睿厂商：[LiftRevolveCmd] → VDA5050 Order 托盘旋转，经 order topic 下发。
 */
object HuarayLiftRevolveCommandHandler {

    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()
    /**
     * Read once at object initialization from VDA5050_EDGE_DEFAULT_SPEED_MPS, with fallback text
     * "1.0", and passed into every tray-rotate order.
     */
    private val edgeDefaultSpeedMps = Vda5050Env.requirePositiveDouble("VDA5050_EDGE_DEFAULT_SPEED_MPS", "1.0")

    fun onRcsCmd(msg: RcsCmdMsg) {
        val cmd = msg.cmd as? LiftRevolveCmd ?: return
        if (!Vda5050Env.isVda5050Vehicle(msg.robotId)) return
        // Here the vendor is checked by robot id, whereas the lift handler loads RobotInfo first.
        if (!Vda5050Env.isHuarayVendorRobot(msg.robotId)) return
        publishTrayRotate(msg.robotId, cmd)
    }

    private fun publishTrayRotate(robotId: Long, cmd: LiftRevolveCmd) {
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "HuarayLiftRevolve", "MQTT 没连上，lift-revolve 先不下发")
            return
        }
        val robot = RobotLsmService.get(robotId)
        // A missing robot and a robot with a null robotstate both take this not-found branch.
        val rs = robot?.robotstate ?: run {
            VDACommandService.log(robotId, "HuarayLiftRevolve", "未找到 RobotLsm robotId=$robotId")
            return
        }
        // 托盘相对旋转角叠加车体朝向，得到托盘目标世界角
        val boardWorldDeg = PointHelper.normalize_degree_m180to180(cmd.revolveYaw + rs.chasOrientation)
        // For example, a revolveYaw of 90 with a chassis heading of 120 gives 210, which is
        // normalized to -150 before being passed on.
        proceedTrayRotate(robotId, cmd, boardWorldDeg)
    }

    private fun proceedTrayRotate(robotId: Long, cmd: LiftRevolveCmd, boardWorldDeg: Double) {
        // A missing RobotInfo returns silently, without the log line the earlier checks write.
        val robotInfo = RobotInfoService.get(robotId) ?: return
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)

        // Wrapping the publish in a lambda lets the stale-order gate decide whether and when it
        // runs.
        val publish: () -> Unit = {
            HuarayMotionPublishGate.ensureReadyForMotion(robotId, cmd.taskNo, "trayRotate") {
                // The header id is drawn inside the block, so one is taken only when a build is
                // actually attempted.
                val payload = HuarayHaveBoxRotateOrderService.buildTrayRotateOrderPayloadOrNull(
                    robotInfo = robotInfo,
                    taskNo = cmd.taskNo,
                    boardWorldDeg = boardWorldDeg,
                    serialNumber = serialNumber,
                    headerId = VDACommandService.nextHeaderId(robotInfo, serialNumber, topicOrderSuffix),
                    topicPrefix = topicPrefix,
                    topicOrderSuffix = topicOrderSuffix,
                    edgeDefaultSpeedMps = edgeDefaultSpeedMps,
                )
                // A null payload means the order could not be built.
                if (payload == null) {
                    VDACommandService.log(robotId, "HuarayLiftRevolve", "未下发：组包失败")
                    // The gate took the slot before this block ran, so it is freed here.
                    HuarayMotionPublishGate.clearPending(robotId, "trayRotate 组包失败")
                    return@ensureReadyForMotion
                }
                // The orderId is derived from taskNo in the same way as in the lift handler.
                val orderId = HuarayMoveOrderService.orderIdForTaskNo(cmd.taskNo)
                HuarayMotionPublishGate.markOrderPublished(robotId, orderId)
                // As in the lift handler, a failed write clears the pending mark.
                val ok = VDACommandService.publishVdaCommandJson(robotId, payload.first, payload.second, "trayRotate orderId=$orderId")
                if (!ok) HuarayMotionPublishGate.clearPending(robotId, "trayRotate MQTT 写入失败 $orderId")
            }
        }
        // The stale uplink order check runs first, and the motion gate runs inside it.
        HuarayStaleUplinkOrderGate.ensureClearBeforeNewOrder(robotId, cmd.taskNo, "trayRotate") { publish() }
    }

}
