/*
 * Turns a LiftRevolveCmd for a Hik VDA5050 vehicle into a tray-rotate order. The command's
 * relative yaw is added to the chassis heading to get a world-frame tray heading, and this value
 * is fixed before any gate runs. Publishing then passes through two gates. HikStaleUplinkOrderGate
 * receives the run lambda as onReady, and inside it HikMotionPublishGate builds, marks and writes
 * the order. Unlike the lift handler, failures here are only logged and nothing is returned to the
 * caller.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env

object HikLiftRevolveCommandHandler {

    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()
    /**
     * Fetched once at object initialisation, with 1.0 as the default passed to
     * requirePositiveDouble; the builder receives it as the edge default speed.
     */
    private val edgeDefaultSpeedMps = Vda5050Env.requirePositiveDouble("VDA5050_EDGE_DEFAULT_SPEED_MPS", "1.0")

    fun onRcsCmd(msg: RcsCmdMsg) {
        val revolve = msg.cmd as? LiftRevolveCmd ?: return
        if (!Vda5050Env.isVda5050Vehicle(msg.robotId)) return
        if (!Vda5050Env.isHikVendorRobot(msg.robotId)) return
        publishTrayRotate(msg.robotId, revolve)
    }

    private fun publishTrayRotate(robotId: Long, cmd: LiftRevolveCmd) {
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "HikLiftRevolve", "MQTT 没连上，lift-revolve 先不下发")
            return
        }
        val agv = RobotLsmService.get(robotId)
        val state = agv?.robotstate
        if (state == null) {
            VDACommandService.log(robotId, "HikLiftRevolve", "未找到 RobotLsm robotId=$robotId")
            return
        }
        val yawDeg = cmd.revolveYaw
        // 托盘目标朝向 = 相对转角 + 车体当前朝向（世界系，度）
        val boardWorldDeg = PointHelper.normalize_degree_m180to180(yawDeg + state.chasOrientation)
        proceedTrayRotate(robotId, cmd, boardWorldDeg)
    }

    private fun proceedTrayRotate(robotId: Long, cmd: LiftRevolveCmd, boardWorldDeg: Double) {
        // A missing RobotInfo ends the call without a log, unlike the earlier checks.
        val info = RobotInfoService.get(robotId) ?: return
        val serialNumber = VDACommandService.getVdaSerialNumber(info)
        val run: () -> Unit = {
            HikMotionPublishGate.ensureReadyForMotion(robotId, cmd.taskNo, "trayRotate") {
                // The header id is requested as an argument inside the block, so it is taken only
                // when the gate actually runs the block.
                val order = HikHaveBoxRotateOrderService.buildTrayRotateOrderPayloadOrNull(
                    robotInfo = info,
                    taskNo = cmd.taskNo,
                    boardWorldDeg = boardWorldDeg,
                    serialNumber = serialNumber,
                    headerId = VDACommandService.nextHeaderId(info, serialNumber, topicOrderSuffix),
                    topicPrefix = topicPrefix,
                    topicOrderSuffix = topicOrderSuffix,
                    edgeDefaultSpeedMps = edgeDefaultSpeedMps,
                )
                if (order == null) {
                    VDACommandService.log(robotId, "HikLiftRevolve", "未下发：组包失败")
                    // The gate took the slot before this block ran, so it is freed here.
                    HikMotionPublishGate.clearPending(robotId, "trayRotate 组包失败")
                    return@ensureReadyForMotion
                }
                val orderId = HikMoveOrderService.orderIdForTaskNo(cmd.taskNo)
                HikMotionPublishGate.markOrderPublished(robotId, orderId)
                // As in the lift handler, a failed write clears the pending mark.
                val ok = VDACommandService.publishVdaCommandJson(robotId, order.first, order.second, "trayRotate orderId=$orderId")
                if (!ok) HikMotionPublishGate.clearPending(robotId, "trayRotate MQTT 写入失败 $orderId")
            }
        }
        // run is only handed over here, not invoked; it executes when the stale-uplink gate calls
        // onReady.
        HikStaleUplinkOrderGate.ensureClearBeforeNewOrder(robotId, cmd.taskNo, "trayRotate", onReady = run)
    }
}
