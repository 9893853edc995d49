/*
 * Sends the zhiqian errorReset instant action and builds its preview. tryPublish queues nothing
 * and returns false unless the robot is a VDA5050 vehicle, has RobotInfo, resolves to the ZHIQIAN
 * vendor, MQTT is connected and RobotLsm knows the robot. When all of these hold, it defers
 * payload building and publishing to Vda5050PublishDelay.afterReady and returns true.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.rcs.agvcmd.ErrorResetCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050PublishDelay
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

object ZhiqianErrorResetCommandHandler {

    private val topicPrefix: String = Vda5050Env.mqttTopicPrefix()
    private const val ACTION_TYPE = "errorReset"

    fun tryPublish(robotId: Long, taskNo: Long): Boolean {
        // The first three checks return false silently; only the connection and RobotLsm failures
        // are logged.
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val robotInfo = RobotInfoService.get(robotId) ?: return false
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.ZHIQIAN) return false
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "ZhiqianErrorReset", "MQTT 没连上，errorReset 先不下发")
            return false
        }
        if (RobotLsmService.get(robotId) == null) {
            VDACommandService.log(robotId, "ZhiqianErrorReset", "未找到 RobotLsm robotId=$robotId")
            return false
        }
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        val actionId = ZhiqianIds.actionIdForTaskNo(taskNo)
        // actionId here is used only in the labels passed to afterReady and publishVdaCommandJson.
        Vda5050PublishDelay.afterReady(robotId, "$ACTION_TYPE actionId=$actionId") {
            try {
                val (topic, json) = ZhiqianInstantActionsService.buildSimpleInstantPayload(
                    robotInfo, taskNo, serialNumber,
                    VDACommandService.nextHeaderId(robotInfo, serialNumber, Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo)),
                    ACTION_TYPE, topicPrefix,
                    Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo),
                )
                // A build or publish error is only logged, because tryPublish has already returned
                // true by the time the block runs.
                VDACommandService.publishVdaCommandJson(robotId, topic, json, "$ACTION_TYPE actionId=$actionId")
            } catch (e: Exception) {
                VDACommandService.log(robotId, "ZhiqianErrorReset", "$ACTION_TYPE 异常：${e.message}")
            }
        }
        return true
    }

    /**
     * Runs the same vehicle and vendor checks as tryPublish but skips the connection and RobotLsm
     * checks. It uses the caller's headerId instead of drawing a new one, so a preview can be
     * built while MQTT is offline.
     */
    fun buildPreviewOrNull(robotId: Long, cmd: ErrorResetCmd, headerId: Long): Pair<String, String>? {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.ZHIQIAN) return null
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        return ZhiqianInstantActionsService.buildSimpleInstantPayload(
            robotInfo, cmd.taskNo, serialNumber, headerId, ACTION_TYPE, topicPrefix,
            Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo),
        )
    }
}
