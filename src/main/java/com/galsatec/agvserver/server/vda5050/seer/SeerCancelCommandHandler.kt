/*
 * Sends a HARD cancelOrder instant action to SEER robots that use VDA5050 and starts the wait for
 * its completion. onCancelOrder filters the event through shouldHandle, picks an action id, and
 * calls publishCancelOrder. publishCancelOrder takes a new header id, builds the payload, clears
 * pending motion and publishes over MQTT. If the cancel is not sent or the publish fails, it calls
 * SeerStaleUplinkOrderGate.abandonAfterCancel with a reason tag. buildCancelPreviewOrNull runs the
 * same vendor checks and payload builder but publishes nothing.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.event.BeforeVdaCancelOrderEvent
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import com.google.gson.JsonArray

/**
 * 下发 VDA5050 instantActions.cancelOrder（HARD）。
 */
object SeerCancelCommandHandler {

    fun onCancelOrder(e: BeforeVdaCancelOrderEvent) {
        if (!shouldHandle(e.robot.robotId)) return
        // A null, empty or whitespace-only actionId falls back to the action-<taskNo> form, so
        // taskNo 42 gives action-42; otherwise the trimmed id is used.
        val aid = e.actionId?.trim().orEmpty()
        if (aid.isNotEmpty()) {
            publishCancelOrder(e.robot.robotId, e.taskNo, aid, e.reason)
        } else {
            val auto = "action-${e.taskNo}"
            publishCancelOrder(e.robot.robotId, e.taskNo, auto, e.reason)
        }
    }

    /**
     * Both topic parts are read from Vda5050Env once, when the object is first used, and every
     * payload built here shares them.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicInstantActionsSuffix = Vda5050Env.mqttTopicInstantActionsSuffix()

    /** 构建 cancelOrder 的 (topic, json) 预览；非 SEER 车返回 null。 */
    fun buildCancelPreviewOrNull(
        robotId: Long,
        taskNo: Long,
        headerId: Long,
    ): Pair<String, String>? {
        // Uses the caller's headerId and the default action-<taskNo> id, so no header id is taken
        // from nextHeaderId and the MQTT connection is not checked.
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.SEER) return null
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        return buildPayload(robotInfo, taskNo, serialNumber, headerId, "action-$taskNo")
    }

    /**
     * Runs the same three checks as the preview: a VDA5050 vehicle, known robot info, and an
     * envelope vendor of SEER. If any check fails, the event is dropped without logging.
     */
    private fun shouldHandle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val robotInfo = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.SEER
    }

    private fun publishCancelOrder(robotId: Long, taskNo: Long, actionId: String, reason: String) {
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(
                robotId,
                "SeerCancel",
                "MQTT 没连上，cancelOrder 先不下发 reason=$reason",
            )
            SeerStaleUplinkOrderGate.abandonAfterCancel(
                robotId,
                "mqttDisconnected",
            )
            return
        }
        val robotInfo = RobotInfoService.get(robotId) ?: run {
            SeerStaleUplinkOrderGate.abandonAfterCancel(robotId, "noRobotInfo")
            return
        }
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        val headSeq =
            VDACommandService.nextHeaderId(robotInfo, serialNumber, topicInstantActionsSuffix)
        val (topic, json) = buildPayload(robotInfo, taskNo, serialNumber, headSeq, actionId)
        // Pending motion is cleared before the publish, so it is gone even if the publish then
        // fails.
        SeerMotionPublishGate.clearPending(robotId, "cancelOrder")
        val ok = VDACommandService.publishVdaCommandJson(
            robotId,
            topic,
            json,
            "cancelOrder actionId=$actionId",
        ) {
            // The block passed here starts the await keyed by actionId, so later state messages
            // are matched against the cancelOrder line with that id.
            SeerCancelOrderAwaitCoordinator.awaitCancelOrderFinished(
                robotId = robotId,
                actionTag = actionId,
                reason = reason,
                taskNo = taskNo,
            )
        }
        if (!ok) {
            SeerStaleUplinkOrderGate.abandonAfterCancel(robotId, "mqttPublishFailed")
        }
    }

    private fun buildPayload(
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        headerId: Long,
        actionId: String,
    ): Pair<String, String> {
        // The action type is fixed to cancelOrder, the blocking type to HARD and the parameters to
        // an empty array; only the header id, serial number and action id vary.
        return SeerInstantActionsService.buildInstantPayload(
            robotInfo = robotInfo,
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
