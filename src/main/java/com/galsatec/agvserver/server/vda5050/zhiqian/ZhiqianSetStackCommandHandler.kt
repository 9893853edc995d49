/*
 * Sends an RCS set-stack command to a ZHIQIAN VDA5050 vehicle as an MQTT instantActions message,
 * or builds the same message for preview. tryPublish checks, in order, that the vehicle is VDA,
 * has a RobotInfo, is from the ZHIQIAN vendor, has a live MQTT connection, has a RobotLsm entry
 * and has a non-blank serial. It logs and returns false at the first failure. Otherwise it
 * schedules the build and publish through Vda5050PublishDelay.afterReady and returns true.
 * ZhiqianInstantActionsService builds the payload. The topic prefix is read once per object, while
 * the instantActions suffix is looked up per robot.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.rcs.agvcmd.SetStackCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050PublishDelay
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

/**
 * 处理 RCS [SetStackCmd]（set-stack）→ 智千 MQTT `instantActions`。
 */
object ZhiqianSetStackCommandHandler {

    private val topicPrefix = Vda5050Env.mqttTopicPrefix()

    /**
     * True means the message was scheduled, not that it was sent; failures inside the delayed
     * block are only logged.
     */
    fun tryPublish(robotId: Long, cmd: SetStackCmd): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) {
            VDACommandService.log(robotId, "ZhiqianSetStack", "非 VDA 车，set-stack 不下发 MQTT")
            return false
        }
        val info = RobotInfoService.get(robotId) ?: run {
            VDACommandService.log(robotId, "ZhiqianSetStack", "未找到 RobotInfo robotId=$robotId")
            return false
        }
        if (Vda5050Env.envelopeVendor(info) != Vda5050Vendor.ZHIQIAN) {
            VDACommandService.log(robotId, "ZhiqianSetStack", "厂商不是智千（${Vda5050Env.envelopeVendor(info)}），set-stack 不下发 MQTT")
            return false
        }
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "ZhiqianSetStack", "MQTT 没连上，setStack 先不下发")
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, "MQTT 没连上，这条指令先不下发")
            return false
        }
        if (RobotLsmService.get(robotId) == null) {
            VDACommandService.log(robotId, "ZhiqianSetStack", "未找到 RobotLsm robotId=$robotId")
            return false
        }
        val sn = VDACommandService.getVdaSerialNumber(info)
        // A blank serial would leave an empty segment in the topic, so the message is refused
        // here; buildPreviewOrNull has no such check.
        if (sn.isBlank()) {
            VDACommandService.log(robotId, "ZhiqianSetStack", "robotSn 为空，无法拼 MQTT topic")
            return false
        }
        val actionId = ZhiqianIds.actionIdForTaskNo(cmd.taskNo)
        // The converted value is used only in the log context label; the builder receives the
        // whole cmd.
        val stackingState = ZhiqianPayloadBuilder.stackingStateValue(cmd.stackingState)
        val ctx = "set-stack/setStack stackingState=$stackingState"
        VDACommandService.log(robotId, "ZhiqianSetStack", "准备下发 $ctx actionId=$actionId")
        Vda5050PublishDelay.afterReady(robotId, "$ctx actionId=$actionId") {
            try {
                // Resolved inside the delayed block, and the same suffix is passed to nextHeaderId
                // and to the builder.
                val topicSuffix = Vda5050Env.mqttTopicInstantActionsSuffix(info)
                val (topic, json) = ZhiqianInstantActionsService.buildSetStackInstantPayload(
                    robotInfo = info,
                    cmd = cmd,
                    serialNumber = sn,
                    headerId = VDACommandService.nextHeaderId(info, sn, topicSuffix),
                    topicPrefix = topicPrefix,
                    topicInstantActionSuffix = topicSuffix,
                )
                VDACommandService.publishVdaCommandJson(robotId, topic, json, "$ctx actionId=$actionId")
            } catch (e: Exception) {
                // Any build or publish exception is logged here; tryPublish's true result is
                // unaffected.
                VDACommandService.log(robotId, "ZhiqianSetStack", "setStack 异常：${e.message}")
            }
        }
        // Returned before the delayed block has run.
        return true
    }

    /**
     * 组好 setStack `instantActions` 报文用于预览；不发布 MQTT。
     */
    fun buildPreviewOrNull(robotId: Long, cmd: SetStackCmd, headerId: Long): Pair<String, String>? {
        // Skips the connection, RobotLsm and blank-serial checks that tryPublish makes, and uses
        // the headerId the caller supplies.
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val info = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(info) != Vda5050Vendor.ZHIQIAN) return null
        val sn = VDACommandService.getVdaSerialNumber(info)
        return ZhiqianInstantActionsService.buildSetStackInstantPayload(
            info, cmd, sn, headerId, topicPrefix, Vda5050Env.mqttTopicInstantActionsSuffix(info),
        )
    }
}
