/*
 * Turns a lift command for a Hik VDA5050 vehicle into a pick or drop order published over MQTT.
 * onRcsCmd filters by command type, the VDA5050 flag and the vendor, then calls
 * tryPublishLiftOrder. That method checks the MQTT connection, the RobotLsm instance, the gate
 * flags, the current point, the node id and the loadId, in that order. Any failing check is logged
 * and returns false. Once all checks pass, the work goes to HikMotionPublishGate, whose block
 * builds the payload, marks the order published and writes it.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.agvcmd.LiftControlCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050LoadId
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

/** 海康 VDA5050 车辆的 LiftControlCmd 处理：以 pick/drop order 下发，loadId 取 ShelveCode 或 goodsNo。 */
object HikLiftCommandHandler {

    /**
     * Both values are fetched once, when the object is first initialised, and are not reread
     * later.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()

    fun onRcsCmd(msg: RcsCmdMsg) {
        val lift = msg.cmd as? LiftControlCmd ?: return
        if (!Vda5050Env.isVda5050Vehicle(msg.robotId)) return
        val robotInfo = RobotInfoService.get(msg.robotId) ?: return
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.HIK) return
        // Any lift value other than TAKEUP is treated as a drop, not only PUTDOWN.
        val isPick = lift.cmd == LiftControlCmd.TAKEUP
        tryPublishLiftOrder(msg.robotId, robotInfo, lift.taskNo, isPick, lift.shelveCode)
    }

    /** @return 是否已提交发布流程（含 gate 串行排队中） */
    fun tryPublishLiftOrder(robotId: Long, robotInfo: RobotInfo, taskNo: Long, isPick: Boolean, shelveCode: String = ""): Boolean {
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "HikLift", "MQTT 没连上，lift-control 先不下发")
            return false
        }

        val robot = RobotLsmService.get(robotId)
        if (robot == null) {
            VDACommandService.log(robotId, "HikLift", "未找到 RobotLsm 实例 robotId=$robotId")
            return false
        }

        // A probe command with task 0 and an empty shelve code is built only to ask whether motion
        // is allowed; a non-null reason blocks the order.
        VDACommandService.vdaGateFlagsAllowMotionReason(
            robot,
            LiftControlCmd(if (isPick) LiftControlCmd.TAKEUP else LiftControlCmd.PUTDOWN, 0, "")
        )?.let {
            VDACommandService.log(robotId, "HikLift", it)
            return false
        }

        val pos = robot.pos()
        if (pos == null) {
            VDACommandService.log(robotId, "HikLift", "未下发：无当前地图点 pos=null")
            return false
        }
        val nodeId = HikPathSupport.nodeIdForPointOrNull(pos)
        if (nodeId == null) {
            VDACommandService.log(robotId, "HikLift", "未下发：当前点 pointname 为空")
            return false
        }

        val loadId = Vda5050LoadId.fromShelveOrGoods(shelveCode, robot.robotstate?.goodsNo)
        if (loadId.isNullOrEmpty()) {
            VDACommandService.log(robotId, "HikLift", "未下发：ShelveCode/goodsNo 均为空，海康 pick/drop 要求 loadId 非空")
            return false
        }

        // A missing scene model or scene info falls back to sceneId 0.
        val sceneId = robot.scenemodel()?.info?.sceneId ?: 0L

        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        val logCtx = "lift-control/${if (isPick) "pick" else "drop"}"
        // The block may run after this method has returned, so the true result below only means
        // the request was handed to the gate, not that MQTT accepted it.
        HikMotionPublishGate.ensureReadyForMotion(robotId, taskNo, logCtx) {
            val orderId = HikMoveOrderService.orderIdForTaskNo(taskNo)
            try {
                val headerId = VDACommandService.nextHeaderId(robotInfo, serialNumber, topicOrderSuffix)
                val (topic, json) = HikPickDropOrderService.buildPickDropOrderPayload(
                    robotInfo = robotInfo,
                    taskNo = taskNo,
                    serialNumber = serialNumber,
                    headerId = headerId,
                    nodeId = nodeId,
                    point = pos,
                    isPick = isPick,
                    loadId = loadId,
                    topicPrefix = topicPrefix,
                    topicOrderSuffix = topicOrderSuffix,
                    sceneId = sceneId
                )
                // The order is marked published before the write, so inside the try block a failed
                // write and any exception both end by calling clearPending with a reason.
                HikMotionPublishGate.markOrderPublished(robotId, orderId)
                val ok = VDACommandService.publishVdaCommandJson(robotId, topic, json, "$logCtx orderId=$orderId")
                if (!ok) HikMotionPublishGate.clearPending(robotId, "$logCtx MQTT 写入失败 $orderId")
            } catch (e: Exception) {
                VDACommandService.log(robotId, "HikLift", "异常：${e.message}")
                HikMotionPublishGate.clearPending(robotId, "$logCtx 异常 $orderId")
            }
        }
        return true
    }
}
