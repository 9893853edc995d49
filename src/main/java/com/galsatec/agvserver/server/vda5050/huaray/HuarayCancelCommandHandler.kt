/*
 * Sends a HARD-blocking cancelOrder instant action to robots whose envelope vendor is HUARAY when
 * a cancel event arrives. It can also build the same topic and JSON for preview without sending.
 * The event path filters the robot, picks an action id, checks the MQTT connection and clears the
 * motion gate's pending state. It then draws a header id and publishes. The lambda handed to
 * publishVdaCommandJson registers the wait with HuarayCancelOrderAwaitCoordinator. That
 * coordinator calls afterCancelOrderFinished once uplink state shows the action settled, and this
 * then runs whatever callback HuarayStaleUplinkOrderGate holds for the robot.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.event.BeforeVdaCancelOrderEvent
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import com.google.gson.JsonArray

/**
 * 处理 [BeforeVdaCancelOrderEvent]，向 HUARAY 厂商车下发标准 VDA5050 **cancelOrder**（instantActions，HARD）。
 */
object HuarayCancelCommandHandler {
    /**
     * Both topic parts are read once, when the object is first initialized, and shared by preview
     * and publish.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicInstantActionsSuffix = Vda5050Env.mqttTopicInstantActionsSuffix()

    fun onCancelOrder(e: BeforeVdaCancelOrderEvent) {
        if (!shouldHandle(e.robot.robotId)) {
            return
        }
        // A null, empty or whitespace-only id falls back to the id derived from the task number;
        // for example " " trims to "", becomes null and yields actionIdForTaskNo(taskNo).
        val actionId = e.actionId?.trim()?.takeIf { it.isNotEmpty() }
            ?: HuarayMoveOrderService.actionIdForTaskNo(e.taskNo)
        publishCancelOrder(e.robot.robotId, e.taskNo, actionId, e.reason)
    }

    /** 预览用：返回 topic + cancelOrder instantActions JSON，不发送。 */
    fun buildCancelPreviewOrNull(robotId: Long, taskNo: Long, headerId: Long): Pair<String, String>? {
        // Returns null for a non-VDA vehicle, an unknown robot or another vendor; the caller
        // supplies headerId, so a preview draws nothing from nextHeaderId.
        if (!Vda5050Env.isVda5050Vehicle(robotId)) {
            return null
        }
        val robot = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robot) != Vda5050Vendor.HUARAY) {
            return null
        }
        val serialNumber = VDACommandService.getVdaSerialNumber(robot)
        // No actionId is passed, so the preview always shows the task-derived id, even where an
        // event would carry its own.
        return buildPayload(robot, taskNo, serialNumber, headerId)
    }

    private fun shouldHandle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) {
            return false
        }
        val robot = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(robot) == Vda5050Vendor.HUARAY
    }

    private fun publishCancelOrder(
        robotId: Long,
        taskNo: Long,
        actionId: String,
        reason: String = "cancelOrder",
    ) {
        // When disconnected, nothing is sent and no wait is registered, so the coordinator holds
        // no entry for this cancel.
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "HuarayCancel", "MQTT 没连上，cancelOrder 先不下发")
            return
        }
        val robot = RobotInfoService.get(robotId) ?: run {
            VDACommandService.log(robotId, "HuarayCancel", "未找到 RobotInfo robotId=$robotId")
            return
        }
        // The gate's pending state is cleared before the cancel is built and sent.
        HuarayMotionPublishGate.clearPending(robotId, "cancelOrder")
        doPublishCancelOrder(robotId, taskNo, actionId, robot, reason)
    }

    private fun doPublishCancelOrder(
        robotId: Long,
        taskNo: Long,
        actionId: String,
        robot: RobotInfo,
        reason: String,
    ) {
        val serialNumber = VDACommandService.getVdaSerialNumber(robot)
        // A fresh header id is drawn for the instantActions topic right before building, so each
        // sent cancel carries its own.
        val headerId = VDACommandService.nextHeaderId(
            robot,
            serialNumber,
            topicInstantActionsSuffix,
        )
        val (topic, json) = buildPayload(robot, taskNo, serialNumber, headerId, actionId)
        // The wait is registered with actionId as its tag, so the coordinator matches the uplink
        // action state against exactly the id put in this payload.
        VDACommandService.publishVdaCommandJson(robotId, topic, json, "cancelOrder instantActions actionId=$actionId") {
            HuarayCancelOrderAwaitCoordinator.awaitCancelOrderFinished(robotId, actionId, reason, taskNo)
        }
    }

    /**
     * Logs completion, then takes the robot's stale-uplink callback, if any, and runs it; when
     * none is held, nothing runs.
     */
    internal fun afterCancelOrderFinished(robotId: Long, cancelTaskNo: Long, reason: String) {
        VDACommandService.log(robotId, "HuarayCancel", "cancelOrder 完成（$reason）")
        HuarayStaleUplinkOrderGate.consumeAfterCancel(robotId)?.invoke()
    }

    private fun buildPayload(
        robot: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        headerId: Long,
        actionId: String = HuarayMoveOrderService.actionIdForTaskNo(taskNo),
    ): Pair<String, String> {
        // cancelOrder is sent with an empty parameter array and blocking type HARD.
        return HuarayInstantActionsService.buildInstantPayload(
            robotInfo = robot,
            taskNo = taskNo,
            serialNumber = serialNumber,
            headerId = headerId,
            actionType = "cancelOrder",
            actionDescription = "取消运单",
            blockingType = "HARD",
            actionParameters = JsonArray(),
            topicPrefix = topicPrefix,
            topicInstantActionsSuffix = topicInstantActionsSuffix,
            actionId = actionId,
        )
    }
}
