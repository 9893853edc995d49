/*
 * Turns RCS in-place rotation commands for VDA5050 vehicles whose envelope vendor is ZHIQIAN into
 * a VDA5050 order, either published over MQTT or built only for preview. onRcsCmd filters by
 * command type and vehicle, then publishRotate checks the MQTT connection, the RobotLsm entry and
 * the motion gate flags, logging and dropping the command at the first failure. When all pass, it
 * builds and publishes the order inside Vda5050PublishDelay.afterReady. ZhiqianRotateOrderService
 * produces the payload for both the preview and publish paths, and both use the shared topic
 * prefix and order suffix.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050PublishDelay
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

/**
 * 处理 RCS 下发的原地自转（[ChasRotateCmd]），转为智千 `order`。
 */
object ZhiqianRotateCommandHandler {

    /**
     * Read once, when the object is first used, so preview and publish share these values for the
     * life of the object.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()

    fun onRcsCmd(msg: RcsCmdMsg) {
        val cmd = msg.cmd
        // Any other command type is ignored silently, so this can be called with every RCS
        // command.
        if (cmd !is ChasRotateCmd) return
        if (!shouldHandle(msg.robotId)) return
        publishRotate(msg.robotId, cmd)
    }

    /**
     * 组好原地自转 order 报文用于预览；不发布 MQTT。
     */
    fun buildRotatePreviewOrNull(robotId: Long, cmd: ChasRotateCmd, headerId: Long): Pair<String, String>? {
        // Returns null at the same vehicle and vendor checks as shouldHandle, without logging; it
        // skips the connection and gate checks, so a preview can be built even when publishRotate
        // would refuse to send.
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.ZHIQIAN) return null
        val serial = VDACommandService.getVdaSerialNumber(robotInfo)
        return ZhiqianRotateOrderService.buildInPlaceRotateOrderPayloadOrNull(
            robotInfo, cmd, serial, headerId, topicPrefix, topicOrderSuffix,
        )
    }

    private fun shouldHandle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val robotInfo = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.ZHIQIAN
    }

    private fun publishRotate(robotId: Long, cmd: ChasRotateCmd) {
        // Nothing is queued or retried; when disconnected the command is logged and dropped.
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "ZhiqianRotate", "MQTT 没连上，旋转指令先不下发")
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, "MQTT 没连上，这条指令先不下发")
            return
        }
        val robot = RobotLsmService.get(robotId)
        if (robot == null) {
            VDACommandService.log(robotId, "ZhiqianRotate", "未找到 RobotLsm robotId=$robotId")
            return
        }
        // A non-null result is the reason motion is not allowed; it is logged and the command is
        // dropped.
        VDACommandService.vdaGateFlagsAllowMotionReason(robot, cmd)?.let {
            VDACommandService.log(robotId, "ZhiqianRotate", it)
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, it)
            return
        }

        // Looked up again because shouldHandle does not keep the RobotInfo it read.
        val robotInfo = RobotInfoService.get(robotId)
        if (robotInfo == null) {
            VDACommandService.log(robotId, "ZhiqianRotate", "未找到 RobotInfo robotId=$robotId")
            return
        }
        val topicSerial = VDACommandService.getVdaSerialNumber(robotInfo)
        // Used only for the log and delay labels; the order service derives the same id from
        // cmd.taskNo.
        val orderId = ZhiqianIds.orderIdForTaskNo(cmd.taskNo)
        // The payload is built inside the delayed block, so the header id, timestamp and robot
        // pose are read when it runs, not when the command arrived.
        Vda5050PublishDelay.afterReady(robotId, "inPlaceRotate orderId=$orderId") {
            try {
                val pair = ZhiqianRotateOrderService.buildInPlaceRotateOrderPayloadOrNull(
                    robotInfo,
                    cmd,
                    topicSerial,
                    VDACommandService.nextHeaderId(robotInfo, topicSerial, topicOrderSuffix),
                    topicPrefix,
                    topicOrderSuffix,
                ) ?: run {
                    VDACommandService.log(robotId, "ZhiqianRotate", "未下发 inPlaceRotate：组包失败")
                    // Leaves only the lambda; publishRotate has already returned by now.
                    return@afterReady
                }
                val (topic, json) = pair
                VDACommandService.publishVdaCommandJson(
                    robotId, topic, json, "inPlaceRotate orderId=$orderId",
                )
            } catch (e: Exception) {
                // Catches any exception from building or publishing, so it is logged instead of
                // escaping the delayed block.
                VDACommandService.log(robotId, "ZhiqianRotate", "inPlaceRotate 异常：${e.message}")
            }
        }
    }
}
