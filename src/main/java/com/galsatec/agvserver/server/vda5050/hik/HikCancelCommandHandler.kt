/*
 * Sends a VDA5050 `cancelOrder` instant action to HIK-vendor robots over MQTT and hands the wait
 * for its completion to HikCancelOrderAwaitCoordinator. onCancelOrder drops events for robots that
 * are not HIK VDA5050 vehicles and picks an action id. publishCancelOrder then checks the MQTT
 * connection and the robot info, clears pending motion in HikMotionPublishGate and publishes. The
 * coordinator starts waiting only from the publish callback, and when the action settles it calls
 * back into afterCancelOrderFinished. buildCancelPreviewOrNull builds the same payload without
 * publishing.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.event.BeforeVdaCancelOrderEvent
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import com.google.gson.JsonArray

/**
 * 海康车取消运单：在 instantActions 发 `cancelOrder`。
 */
object HikCancelCommandHandler {

    /**
     * Both topic parts are read once, when the object is first initialized, so later environment
     * changes are not seen here.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicInstantActionsSuffix = Vda5050Env.mqttTopicInstantActionsSuffix()

    /**
     * 消费 [BeforeVdaCancelOrderEvent]：事件未带 actionId 时按任务号生成。
     */
    fun onCancelOrder(e: BeforeVdaCancelOrderEvent) {
        if (!shouldHandle(e.robot.robotId)) return
        // A blank or whitespace-only actionId from the event counts as missing: "  " trims to ""
        // and falls back to the id derived from the task number.
        val actionId = e.actionId?.trim()?.takeIf { it.isNotEmpty() }
            ?: HikMoveOrderService.actionIdForTaskNo(e.taskNo)
        publishCancelOrder(e.robot.robotId, e.taskNo, actionId, e.reason)
    }

    /** 预览：与 [publishCancelOrder] 同构，不下发 MQTT。 */
    fun buildCancelPreviewOrNull(
        robotId: Long,
        taskNo: Long,
        headerId: Long
    ): Pair<String, String>? {
        // These are the same checks as in shouldHandle, but a failing check returns null. The
        // caller supplies headerId, so the preview does not draw one from nextHeaderId.
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.HIK) return null
        val serial = VDACommandService.getVdaSerialNumber(robotInfo)
        val actionId = HikMoveOrderService.actionIdForTaskNo(taskNo)
        return buildPayload(robotInfo, taskNo, serial, headerId, actionId)
    }

    private fun shouldHandle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val info = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(info) == Vda5050Vendor.HIK
    }

    private fun publishCancelOrder(
        robotId: Long,
        taskNo: Long,
        actionId: String,
        reason: String = "cancelOrder"
    ) {
        // When MQTT is down, the cancel is only logged and dropped; nothing here retries it.
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "HikCancel", "MQTT 没连上，cancelOrder 先不下发")
            return
        }
        val robotInfo = RobotInfoService.get(robotId)
        if (robotInfo == null) {
            VDACommandService.log(robotId, "HikCancel", "未找到 RobotInfo robotId=$robotId")
            return
        }
        // Pending motion for the robot is cleared before the cancel is built and sent.
        HikMotionPublishGate.clearPending(robotId, "cancelOrder")
        doPublishCancelOrder(robotId, taskNo, actionId, robotInfo, reason)
    }

    private fun doPublishCancelOrder(
        robotId: Long,
        taskNo: Long,
        actionId: String,
        robotInfo: RobotInfo,
        reason: String
    ) {
        val serial = VDACommandService.getVdaSerialNumber(robotInfo)
        // The header id is drawn for the instant-actions topic suffix, separately from the order
        // topic used by the charge and move handlers.
        val headerId = VDACommandService.nextHeaderId(robotInfo, serial, topicInstantActionsSuffix)
        val (topic, json) = buildPayload(robotInfo, taskNo, serial, headerId, actionId)
        // The wait is registered from onPublished, after the publish, keyed by the same actionId
        // and carrying the caller's reason.
        VDACommandService.publishVdaCommandJson(
            robotId,
            topic,
            json,
            failureLogContext = "cancelOrder instantActions actionId=$actionId",
            onPublished = {
                HikCancelOrderAwaitCoordinator.awaitCancelOrderFinished(
                    robotId,
                    actionId,
                    reason,
                    taskNo
                )
            }
        )
    }

    /** cancelOrder 上行 FINISHED 后：再消费旧订单滞后上行。 */
    internal fun afterCancelOrderFinished(robotId: Long, cancelTaskNo: Long, reason: String) {
        VDACommandService.log(robotId, "HikCancel", "cancelOrder 完成（$reason）")
        // consumeAfterCancel yields a deferred action or null; when present, it is run exactly
        // once here.
        HikStaleUplinkOrderGate.consumeAfterCancel(robotId)?.invoke()
    }

    private fun buildPayload(
        robotInfo: RobotInfo,
        taskNo: Long,
        serial: String,
        headerId: Long,
        actionId: String
    ): Pair<String, String> {
        // The payload is a HARD-blocking `cancelOrder` with no action parameters.
        return HikInstantActionsService.buildInstantPayload(
            robotInfo = robotInfo,
            taskNo = taskNo,
            serialNumber = serial,
            headerId = headerId,
            actionType = "cancelOrder",
            actionDescription = "取消运单",
            blockingType = "HARD",
            actionParameters = JsonArray(),
            topicPrefix = topicPrefix,
            topicInstantActionsSuffix = topicInstantActionsSuffix,
            actionId = actionId
        )
    }
}
