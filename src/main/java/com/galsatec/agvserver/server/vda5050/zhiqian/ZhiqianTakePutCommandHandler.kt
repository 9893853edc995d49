/*
 * Turns take, release, pick and store box commands into VDA 5050 instant-action frames for
 * vehicles of the ZHIQIAN vendor, either as a preview pair of topic and JSON or as a scheduled
 * MQTT publish. The public entry points funnel into publishExternal or publishInternal, and both
 * end in publishCommon. The external path adds a shelf-height gate before anything else.
 * publishCommon checks vendor, MQTT connection, the robot's RobotLsm and gate flags in that order,
 * then passes the payload build to Vda5050PublishDelay.afterReady. The builder lambdas all close
 * over the shared topicPrefix and delegate to ZhiqianTakePutInstantService.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.agvcmd.PickBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.StoreBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050PublishDelay
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor

/**
 * 智千取放调度：取箱/放箱/抬升/降到机下 → INSTANT_ACTIONS。
 *
 * - [TakeBoxCmd] / [ReleaseBoxCmd]（外部）：`shelvePositionZ` 非有限值或 ≤0 → **拒发**，写系统日志并记录下发被拦截。
 * - [PickBoxCmd] / [StoreBoxCmd]（内部）：`ShelvePositionZ` 不参与合法性判断。
 */
object ZhiqianTakePutCommandHandler {

    /**
     * Read once, when the object is first initialised, so a change to the environment afterwards
     * is not seen by any frame built here.
     */
    private val topicPrefix: String = Vda5050Env.mqttTopicPrefix()

    /**
     * 拼出取放 INSTANT_ACTIONS 的预览帧（topic, json）；非智千车、非取放指令或外取/外放层高无效时返回 `null`。
     */
    fun buildPreviewOrNull(robotId: Long, cmd: IRcsCmd, headerId: Long): Pair<String, String>? {
        // Preview and publish share requireZhiqian, so a robot that is not VDA 5050, is unknown,
        // or has another vendor yields null here rather than a frame.
        val robotInfo = requireZhiqian(robotId) ?: return null
        val sn = VDACommandService.getVdaSerialNumber(robotInfo)
        val hostSuffix = Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo)
        return when (cmd) {
            is TakeBoxCmd -> {
                // Mirrors the external publish gate, so a preview is never produced for a take or
                // release that publishExternal would refuse.
                if (!isValidHeight(cmd.shelvePositionZ)) null
                else ZhiqianTakePutInstantService.buildExternalTakePayload(robotInfo, cmd, sn, headerId, topicPrefix, hostSuffix)
            }
            is ReleaseBoxCmd -> {
                if (!isValidHeight(cmd.shelvePositionZ)) null
                else ZhiqianTakePutInstantService.buildExternalPutPayload(robotInfo, cmd, sn, headerId, topicPrefix, hostSuffix)
            }
            is PickBoxCmd ->
                ZhiqianTakePutInstantService.buildInternalPickPayload(robotInfo, cmd, sn, headerId, topicPrefix, hostSuffix)
            is StoreBoxCmd ->
                ZhiqianTakePutInstantService.buildInternalStorePayload(robotInfo, cmd, sn, headerId, topicPrefix, hostSuffix)
            else -> null
        }
    }

    /**
     * Returns true once the publish has been handed to the delay scheduler, not when the frame is
     * actually sent.
     */
    fun tryPublishFromTakeBox(robotId: Long, cmd: TakeBoxCmd): Boolean =
        publishExternal(robotId, cmd, "take-box/take") { ri, sn, h, sfx ->
            ZhiqianTakePutInstantService.buildExternalTakePayload(ri, cmd, sn, h, topicPrefix, sfx)
        }

    fun tryPublishFromReleaseBox(robotId: Long, cmd: ReleaseBoxCmd): Boolean =
        publishExternal(robotId, cmd, "release-box/put") { ri, sn, h, sfx ->
            ZhiqianTakePutInstantService.buildExternalPutPayload(ri, cmd, sn, h, topicPrefix, sfx)
        }

    fun tryPublishFromPickBox(robotId: Long, cmd: PickBoxCmd): Boolean =
        publishInternal(robotId, cmd, "pick-box/pick") { ri, sn, h, sfx ->
            ZhiqianTakePutInstantService.buildInternalPickPayload(ri, cmd, sn, h, topicPrefix, sfx)
        }

    fun tryPublishFromStoreBox(robotId: Long, cmd: StoreBoxCmd): Boolean =
        publishInternal(robotId, cmd, "store-box/store") { ri, sn, h, sfx ->
            ZhiqianTakePutInstantService.buildInternalStorePayload(ri, cmd, sn, h, topicPrefix, sfx)
        }

    // --- 外部（须合法层高才发）---

    private fun publishExternal(
        robotId: Long,
        digitaltwin: IRcsCmd,
        context: String,
        build: (RobotInfo, String, Long, String) -> Pair<String, String>,
    ): Boolean {
        // The external path accepts only TakeBoxCmd and ReleaseBoxCmd; any other command returns
        // false without logging.
        val shelfZ = when (digitaltwin) {
            is TakeBoxCmd -> digitaltwin.shelvePositionZ
            is ReleaseBoxCmd -> digitaltwin.shelvePositionZ
            else -> return false
        }
        // A rejected height writes a system log line and a blocked-downlink record, and nothing is
        // scheduled.
        if (!isValidHeight(shelfZ)) {
            VDACommandService.log(
                robotId, "ZhiqianTakePut",
                "未下发：$context 层高 ShelvePositionZ=$shelfZ 无效（须来自 RCS cell.height 且非空/>0）",
            )
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(
                robotId, digitaltwin, "层高无效，智千外取/外放拒发",
            )
            return false
        }
        return publishCommon(robotId, digitaltwin, context, build)
    }

    // --- 内部（忽略 ShelvePositionZ）---

    private fun publishInternal(
        robotId: Long,
        digitaltwin: IRcsCmd,
        context: String,
        build: (RobotInfo, String, Long, String) -> Pair<String, String>,
    ): Boolean = publishCommon(robotId, digitaltwin, context, build)

    /**
     * Gate order matters: vendor, then MQTT connection, then RobotLsm, then gate flags. The first
     * check that fails returns false, and every check except the vendor and RobotLsm ones also
     * records a blocked downlink.
     */
    private fun publishCommon(
        robotId: Long,
        digitaltwin: IRcsCmd,
        context: String,
        build: (RobotInfo, String, Long, String) -> Pair<String, String>,
    ): Boolean {
        val robotInfo = requireZhiqian(robotId) ?: return false
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "ZhiqianTakePut", "MQTT 没连上，$context 先不下发")
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, digitaltwin, "MQTT 没连上，这条指令先不下发")
            return false
        }
        val rl = RobotLsmService.get(robotId)
        if (rl == null) {
            VDACommandService.log(robotId, "ZhiqianTakePut", "未找到 RobotLsm robotId=$robotId")
            return false
        }
        // A non-null reason from the gate-flag check means motion is not allowed; the reason text
        // is both logged and recorded as blocked.
        VDACommandService.vdaGateFlagsAllowMotionReason(rl, digitaltwin)?.let { reason ->
            VDACommandService.log(robotId, "ZhiqianTakePut", reason)
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, digitaltwin, reason)
            return false
        }
        val sn = VDACommandService.getVdaSerialNumber(robotInfo)
        val hostSuffix = Vda5050Env.mqttTopicInstantActionsSuffix(robotInfo)
        // The task number only serves to derive actionId for the log labels. An unexpected command
        // type stops here, before anything is scheduled.
        val taskNo = when (digitaltwin) {
            is TakeBoxCmd -> digitaltwin.taskNo
            is ReleaseBoxCmd -> digitaltwin.taskNo
            is PickBoxCmd -> digitaltwin.taskNo
            is StoreBoxCmd -> digitaltwin.taskNo
            else -> return false
        }
        val actionId = ZhiqianIds.actionIdForTaskNo(taskNo)
        Vda5050PublishDelay.afterReady(
            robotId = robotId,
            label = "$context actionId=$actionId",
            onReady = {
                try {
                    // The header id is taken inside the callback, so it is allocated only when the
                    // publish really runs. A frame that is never sent does not use up a number.
                    val headerId = VDACommandService.nextHeaderId(robotInfo, sn, hostSuffix)
                    val (topic, json) = build(robotInfo, sn, headerId, hostSuffix)
                    VDACommandService.publishVdaCommandJson(
                        robotId, topic, json, "$context actionId=$actionId",
                    )
                } catch (e: Exception) {
                    // Failures while building or publishing are only logged. The caller has
                    // already received true, so it does not learn about them.
                    VDACommandService.log(robotId, "ZhiqianTakePut", "$context 异常：${e.message}")
                }
            },
        )
        return true
    }

    /**
     * Returns the robot info only when all three checks pass: the robot is a VDA 5050 vehicle,
     * RobotInfoService knows it, and its envelope vendor is ZHIQIAN.
     */
    private fun requireZhiqian(robotId: Long): RobotInfo? {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val info = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(info) != Vda5050Vendor.ZHIQIAN) return null
        return info
    }

    /**
     * A height of 1.2 passes; 0.0, -0.5, NaN and infinity all fail, because the value must be
     * finite and strictly positive.
     */
    private fun isValidHeight(z: Double): Boolean = z.isFinite() && z > 0
}
