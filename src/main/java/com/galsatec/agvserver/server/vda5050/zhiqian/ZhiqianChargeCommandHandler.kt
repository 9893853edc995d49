/*
 * Sends zhiqian startCharging and stopCharging instant actions over MQTT, and builds the same
 * payload for previews. Both public try methods go through publishCharging, which checks the MQTT
 * connection and the robot's RobotLsm entry and then hands payload building and publishing to
 * Vda5050PublishDelay.afterReady. buildChargePreviewOrNull instead takes a header id from the
 * caller and returns the topic and JSON pair without publishing.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050PublishDelay
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

object ZhiqianChargeCommandHandler {

    /**
     * Read once, when the object is first initialised, so later calls keep using that prefix.
     */
    private val topicPrefix: String = Vda5050Env.mqttTopicPrefix()

    fun tryPublishStartCharging(robotId: Long, robotInfo: RobotInfo, taskNo: Long): Boolean =
        publishCharging(robotId, robotInfo, taskNo, true)

    fun tryPublishStopCharging(robotId: Long, robotInfo: RobotInfo, taskNo: Long): Boolean =
        publishCharging(robotId, robotInfo, taskNo, false)

    fun buildChargePreviewOrNull(robotId: Long, cmd: ChargeControlCmd, headerId: Long): Pair<String, String>? {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.ZHIQIAN) return null
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        // Any option other than 1 maps to stopCharging.
        val actionType = if (cmd.option == 1) "startCharging" else "stopCharging"
        return ZhiqianInstantActionsService.buildSimpleInstantPayload(
            robotInfo, cmd.taskNo, serialNumber, headerId, actionType, topicPrefix,
            Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo),
        )
    }

    private fun publishCharging(robotId: Long, robotInfo: RobotInfo, taskNo: Long, startCharging: Boolean): Boolean {
        val actionType = if (startCharging) "startCharging" else "stopCharging"
        // A false return tells the caller that nothing was queued. Unlike the preview path, this
        // method does not check the vehicle type or the vendor, so callers must pick the zhiqian
        // robot themselves.
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "ZhiqianCharge", "MQTT 没连上，$actionType 先不下发")
            return false
        }
        if (RobotLsmService.get(robotId) == null) {
            VDACommandService.log(robotId, "ZhiqianCharge", "未找到 RobotLsm robotId=$robotId")
            return false
        }
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        val actionId = ZhiqianIds.actionIdForTaskNo(taskNo)
        // The block runs later, once the robot is ready. An exception inside it is only logged and
        // cannot change the true that this method has already returned.
        Vda5050PublishDelay.afterReady(robotId, "$actionType actionId=$actionId") {
            try {
                // nextHeaderId is called inside the deferred block, so the header id is taken when
                // the message is sent, not when the command was accepted.
                val (topic, json) = ZhiqianInstantActionsService.buildSimpleInstantPayload(
                    robotInfo, taskNo, serialNumber,
                    VDACommandService.nextHeaderId(robotInfo, serialNumber, Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo)),
                    actionType, topicPrefix,
                    Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo),
                )
                VDACommandService.publishVdaCommandJson(robotId, topic, json, "$actionType actionId=$actionId")
            } catch (e: Exception) {
                VDACommandService.log(robotId, "ZhiqianCharge", "$actionType 异常：${e.message}")
            }
        }
        return true
    }
}
