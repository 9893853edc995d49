/*
 * Turns a LiftControlCmd for a Huaray VDA5050 robot into a pick or drop order and publishes it on
 * the order topic. onRcsCmd filters by command type, the VDA5050 flag and the vendor.
 * tryPublishLiftOrder then runs a chain of checks (MQTT connection, RobotLsm instance, motion gate
 * flags, current point, node id, load id), and each failed check logs and returns false. Building
 * and publishing run inside HuarayMotionPublishGate.ensureReadyForMotion; the order is marked
 * published before sending, and the pending slot is cleared if the write fails or throws.
 */
package com.galsatec.agvserver.server.vda5050.huaray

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

/**
 * 华睿厂商：[LiftControlCmd] 拣货/放货经 order topic 下发 pick/drop（仅拼包 + 发布）。
 *
 * 下发前经 [VDACommandService.vdaGateFlagsAllowMotionReason] 做运动门禁校验。
 */
object HuarayLiftCommandHandler {

    /**
     * The topic parts are read once, when the object is initialized.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()

    fun onRcsCmd(msg: RcsCmdMsg) {
        val cmd = msg.cmd as? LiftControlCmd ?: return
        if (!Vda5050Env.isVda5050Vehicle(msg.robotId)) return
        val robotInfo = RobotInfoService.get(msg.robotId) ?: return
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.HUARAY) return
        // Any command value other than TAKEUP is handled as a drop.
        val isPick = cmd.cmd == LiftControlCmd.TAKEUP
        tryPublishLiftOrder(msg.robotId, robotInfo, cmd.taskNo, isPick, cmd.shelveCode)
    }

    /**
     * Returning true only means the checks passed and the block was handed to the gate; the
     * outcome of the build and publish inside the block is not reflected in it.
     */
    fun tryPublishLiftOrder(robotId: Long, robotInfo: RobotInfo, taskNo: Long, isPick: Boolean, shelveCode: String = ""): Boolean {
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "HuarayLift", "MQTT 没连上，lift-control 先不下发")
            return false
        }
        val robot = RobotLsmService.get(robotId) ?: run {
            VDACommandService.log(robotId, "HuarayLift", "未找到 RobotLsm 实例 robotId=$robotId")
            return false
        }
        // The gate check uses a stand-alone LiftControlCmd with task 0 and an empty shelve code,
        // so only its pick or drop kind varies; a non-null reason blocks the order.
        VDACommandService.vdaGateFlagsAllowMotionReason(
            robot,
            LiftControlCmd(if (isPick) LiftControlCmd.TAKEUP else LiftControlCmd.PUTDOWN, 0, ""),
        )?.let { reason ->
            VDACommandService.log(robotId, "HuarayLift", reason)
            return false
        }
        val pos = robot.pos() ?: run {
            VDACommandService.log(robotId, "HuarayLift", "未下发：无当前地图点 pos=null")
            return false
        }
        val nodeId = HuarayPathSupport.nodeIdForPointOrNull(pos) ?: run {
            VDACommandService.log(robotId, "HuarayLift", "未下发：当前点 pointname 为空")
            return false
        }
        // The load id comes from the shelve code or the robot's goods number, and Huaray pick/drop
        // needs it non-empty.
        val loadId = Vda5050LoadId.fromShelveOrGoods(shelveCode, robot.robotstate?.goodsNo)
        if (loadId.isNullOrEmpty()) {
            VDACommandService.log(
                robotId,
                "HuarayLift",
                "未下发：ShelveCode/goodsNo 均为空，华睿 pick/drop 要求 loadId 非空",
            )
            return false
        }
        // A missing scene model falls back to scene id 0.
        val sceneId = robot.scenemodel()?.info?.sceneId ?: 0L
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        // This label, e.g. "lift-control/pick", is used for both the gate and the log messages.
        val ctx = "lift-control/${if (isPick) "pick" else "drop"}"

        HuarayMotionPublishGate.ensureReadyForMotion(robotId, taskNo, ctx) {
            // orderId is computed before the try so that the catch branch can name it.
            val orderId = HuarayMoveOrderService.orderIdForTaskNo(taskNo)
            try {
                val (topic, json) = HuarayPickDropOrderService.buildPickDropOrderPayload(
                    robotInfo = robotInfo,
                    taskNo = taskNo,
                    serialNumber = serialNumber,
                    headerId = VDACommandService.nextHeaderId(robotInfo, serialNumber, topicOrderSuffix),
                    nodeId = nodeId,
                    point = pos,
                    isPick = isPick,
                    loadId = loadId,
                    topicPrefix = topicPrefix,
                    topicOrderSuffix = topicOrderSuffix,
                    sceneId = sceneId,
                )
                // The order is marked published before the write; a false result or an exception
                // then calls clearPending, so a failed send does not leave the robot's pending
                // slot held.
                HuarayMotionPublishGate.markOrderPublished(robotId, orderId)
                val ok = VDACommandService.publishVdaCommandJson(
                    robotId,
                    topic,
                    json,
                    "$ctx orderId=$orderId",
                )
                if (!ok) {
                    HuarayMotionPublishGate.clearPending(robotId, "$ctx MQTT 写入失败 $orderId")
                }
            } catch (e: Exception) {
                VDACommandService.log(robotId, "HuarayLift", "异常：${e.message}")
                // Exceptions from building or publishing are caught here and do not propagate out
                // of the gate block.
                HuarayMotionPublishGate.clearPending(robotId, "$ctx 异常 $orderId")
            }
        }
        return true
    }
}
