/*
 * Sends a reset_error instant action to Huaray VDA 5050 vehicles over the instantActions topic.
 * tryPublish checks the vendor and MQTT connection, looks up RobotInfo, takes the next header id
 * for that robot and topic, builds the payload and publishes it. buildPreviewOrNull builds the
 * same payload with a header id from the caller and does not publish it. Both paths go through
 * shouldHandle and buildPayload, so a preview matches what tryPublish would send apart from the
 * header id.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import com.google.gson.JsonArray

/**
 * Huaray 厂商错误复位指令处理器。
 *
 * 当前仅响应 `reset_error`，通过 instantActions 主题下发。
 */
object HuarayErrorResetCommandHandler {

    /**
     * The suffix is read once, when the object is first initialized, and is used for both the
     * header-id counter key and the topic.
     */
    private val topicInstantActionsSuffix: String = Vda5050Env.mqttTopicInstantActionsSuffix()

    /**
     * 发送 Huaray 专属复位清错：
     * - 非 Huaray 车、MQTT 未连接或找不到 RobotInfo：返回 false
     * - 发送 reset_error instantActions
     */
    fun tryPublish(robotId: Long, taskNo: Long): Boolean {
        // The vendor check runs first, so non-Huaray or non-VDA robots return false without
        // writing a log line.
        if (!shouldHandle(robotId)) {
            return false
        }
        // When MQTT is disconnected, the method logs and returns false before any header id is
        // taken or payload built.
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(
                robotId,
                "HuarayErrorReset",
                "MQTT 没连上，reset_error 先不下发"
            )
            return false
        }

        // RobotInfo is fetched again here even though shouldHandle already found it. A null result
        // is logged and returns false.
        val ri = RobotInfoService.get(robotId)
        if (ri == null) {
            VDACommandService.log(robotId, "HuarayErrorReset", "未找到 RobotInfo robotId=$robotId")
            return false
        }
        val serialVda = VDACommandService.getVdaSerialNumber(ri)
        // The header id is requested for this robot, its VDA serial number and the instantActions
        // suffix, just before the payload is built.
        val headerId = VDACommandService.nextHeaderId(ri, serialVda, topicInstantActionsSuffix)
        val (topic, payloadJson) = buildPayload(
            robotInfo = ri,
            taskNo = taskNo,
            serialVda = serialVda,
            globalHeaderId = headerId
        )
        // This value only labels the log line of the publish call.
        val actionID = HuarayMoveOrderService.actionIdForTaskNo(taskNo)
        // The publish result is returned unchanged, so false can also mean a failed send, not only
        // a skipped one.
        return VDACommandService.publishVdaCommandJson(
            robotId,
            topic,
            payloadJson,
            "reset_error instantActions actionId=$actionID"
        )
    }

    /**
     * 返回复位清错报文（不发送）。
     */
    fun buildPreviewOrNull(robotId: Long, taskNo: Long, headerId: Long): Pair<String, String>? {
        // The preview returns null in every case where tryPublish would return false before
        // publishing, except the MQTT connection check.
        if (!shouldHandle(robotId)) {
            return null
        }
        val ri = RobotInfoService.get(robotId) ?: return null
        val serialVda = VDACommandService.getVdaSerialNumber(ri)
        return buildPayload(ri, taskNo, serialVda, headerId)
    }

    /**
     * A robot qualifies only if it is a VDA 5050 vehicle, its RobotInfo exists, and its envelope
     * vendor is HUARAY.
     */
    private fun shouldHandle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) {
            return false
        }
        val ri = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(ri) == Vda5050Vendor.HUARAY
    }

    private fun buildPayload(
        robotInfo: RobotInfo,
        taskNo: Long,
        serialVda: String,
        globalHeaderId: Long,
    ): Pair<String, String> {
        // The arguments are action type reset_error, a readable description, blocking type HARD
        // (the VDA 5050 value that blocks driving and other actions while it runs) and an empty
        // parameter array.
        return HuarayInstantActionsService.buildInstantPayload(
            robotInfo,
            taskNo,
            serialVda,
            globalHeaderId,
            "reset_error",
            "复位清错",
            "HARD",
            JsonArray(),
            Vda5050Env.mqttTopicPrefix(robotInfo),
            topicInstantActionsSuffix,
        )
    }
}
