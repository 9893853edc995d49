/*
 * Sends RCS lift-and-revolve commands to Zhiqian robots as a prepare instantActions message, and
 * can also build a preview of that message. onRcsCmd passes only LiftRevolveCmd on to tryPublish.
 * tryPublish checks the robot record, vendor, MQTT connection, RobotLsm entry and gate flags in
 * turn, then queues the publish through Vda5050PublishDelay. buildPreviewOrNull builds the same
 * payload with a headerId given by the caller and skips the connection and gate checks.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050PublishDelay
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

/** Zhiqian 举升+旋转指令处理。 */
object ZhiqianLiftRevolveCommandHandler {

    /**
     * This is read once, when the object is first initialized, so later changes to the environment
     * do not affect the topic.
     */
    private val topicPrefix: String = Vda5050Env.mqttTopicPrefix()

    fun onRcsCmd(msg: RcsCmdMsg) {
        // Other command types are ignored, and the Boolean from tryPublish is discarded here.
        val cmd = msg.cmd as? LiftRevolveCmd ?: return
        tryPublish(msg.robotId, cmd)
    }

    fun tryPublish(robotId: Long, cmd: LiftRevolveCmd): Boolean {
        val robotInfo = RobotInfoService.get(robotId) ?: return false
        // A robot from another vendor returns false without logging, leaving it to other handlers.
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.ZHIQIAN) return false
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "ZhiqianPrepare", "MQTT 没连上，prepare 先不下发")
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, "MQTT 没连上，这条指令先不下发")
            return false
        }
        val agv = RobotLsmService.get(robotId)
        if (agv == null) {
            VDACommandService.log(robotId, "ZhiqianPrepare", "未找到 RobotLsm robotId=$robotId")
            return false
        }
        // A non-null reason means the gate flags block this command, and null lets it through.
        VDACommandService.vdaGateFlagsAllowMotionReason(agv, cmd)?.let {
            VDACommandService.log(robotId, "ZhiqianPrepare", it)
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, it)
            return false
        }
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        val actionId = ZhiqianIds.actionIdForTaskNo(cmd.taskNo)
        val revYawRad = ZhiqianAngleSupport.revolveYawRad(cmd.revolveYaw)
        // The same context string labels both the delayed scheduling and the publish log, so the
        // two can be matched up.
        val vda5050Ctx = "lift-revolve/prepare liftHigh=${cmd.liftHigh} revolveYawDeg=${cmd.revolveYaw} revolveYawRad=$revYawRad actionId=$actionId"
        // The headerId is drawn and the payload built only when the delayed block runs. True then
        // means only that the publish was queued.
        Vda5050PublishDelay.afterReady(robotId, vda5050Ctx) {
            try {
                val (topic, json) = ZhiqianInstantActionsService.buildPrepareInstantPayload(
                    robotInfo,
                    cmd,
                    serialNumber,
                    VDACommandService.nextHeaderId(robotInfo, serialNumber, Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo)),
                    topicPrefix,
                    Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo),
                )
                VDACommandService.publishVdaCommandJson(robotId, topic, json, vda5050Ctx)
            } catch (ex: Exception) {
                VDACommandService.log(robotId, "ZhiqianPrepare", "prepare 异常：${ex.message}")
            }
        }
        return true
    }

    fun buildPreviewOrNull(robotId: Long, cmd: LiftRevolveCmd, headerId: Long): Pair<String, String>? {
        // Unlike tryPublish, this first checks isVda5050Vehicle and returns null instead of
        // logging.
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.ZHIQIAN) return null
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        return ZhiqianInstantActionsService.buildPrepareInstantPayload(
            robotInfo, cmd, serialNumber, headerId, topicPrefix, Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo),
        )
    }
}
