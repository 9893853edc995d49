/*
 * Turns a lift-revolve command for a SEER robot into a VDA 5050 rotateLoad instant action and
 * publishes it over MQTT. onRcsCmd filters the command, publishRotateLoad checks the MQTT link,
 * proceedRotateLoad checks the gate flags and hands publishing to SeerMotionPublishGate, and
 * buildPayload builds the topic and JSON. The preview path reuses buildPayload with a caller-given
 * header id and skips the connection and gate checks.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.VdaRobotDiagnosticContext

/**
 * SEER老车叉车旋转发送逻辑
 */
object SeerLiftRevolveCommandHandler {

    fun onRcsCmd(msg: RcsCmdMsg) {
        // Any other command type is ignored silently, as are robots that are not SEER vendor
        // robots.
        val cmd = msg.cmd as? LiftRevolveCmd ?: return
        if (!Vda5050Env.isSeerVendorRobot(msg.robotId)) return
        publishRotateLoad(msg.robotId, cmd)
    }

    /**
     * 日志预览 — 不检查 MQTT 连接，仅需能拼出 topic+JSON。
     */
    fun buildRotateLoadPreviewOrNull(robotId: Long, cmd: LiftRevolveCmd, headerId: Long): Pair<String, String>? {
        // Returns null for non-SEER robots or unknown robot info; no header id is drawn here, the
        // caller supplies it.
        if (!Vda5050Env.isSeerVendorRobot(robotId)) return null
        val rd = RobotInfoService.get(robotId) ?: return null
        val sn = VDACommandService.getVdaSerialNumber(rd)
        return buildPayload(rd, robotId, cmd, sn, headerId)
    }

    /**
     * Read once when the object is initialised, so later changes in Vda5050Env are not picked up.
     */
    private val topicPrefix: String = Vda5050Env.mqttTopicPrefix()
    private val topicInstantActionsSuffix: String = Vda5050Env.mqttTopicInstantActionsSuffix()

    private fun publishRotateLoad(robotId: Long, cmd: LiftRevolveCmd) {
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(
                robotId,
                cmd,
                "MQTT 没连上，这条指令先不下发"
            )
            return
        }
        val agv = RobotLsmService.get(robotId) ?: return
        val chasOrDeg = VdaRobotDiagnosticContext.chasOrientationDeg(robotId)
        val boardWorldDeg = PointHelper.normalize_degree_m180to180(cmd.revolveYaw.toDouble() + chasOrDeg.toDouble())
        proceedRotateLoad(robotId, agv, cmd, boardWorldDeg)
    }

    private fun proceedRotateLoad(robotId: Long, agv: SmartAgv2403, cmd: LiftRevolveCmd, boardWorldDeg: Double) {
        // A non-null reason means the gate flags forbid motion; the reason is logged and nothing
        // is sent.
        val stopReason = VDACommandService.vdaGateFlagsAllowMotionReason(agv, cmd)
        if (stopReason != null) {
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, stopReason)
            return
        }
        val rd = RobotInfoService.get(robotId) ?: return
        val sn = VDACommandService.getVdaSerialNumber(rd)
        val desc = "rotateLoad instantActions action-${cmd.taskNo}"
        SeerMotionPublishGate.ensureReadyForMotion(robotId, cmd.taskNo, desc) {
            // The header id is requested inside the block, so one is drawn only when the gate runs
            // it.
            val (t, j) = buildPayload(
                rd,
                robotId,
                cmd,
                sn,
                VDACommandService.nextHeaderId(rd, sn, topicInstantActionsSuffix)
            )
            VDACommandService.publishVdaCommandJson(robotId, t, j, desc)
        }
    }

    private fun buildPayload(
        robotInfo: RobotInfo,
        robotId: Long,
        cmd: LiftRevolveCmd,
        serialNumber: String,
        headerId: Long,
    ): Pair<String, String> {
        val chasOrDeg = VdaRobotDiagnosticContext.chasOrientationDeg(robotId)
        // The chassis orientation is read at build time, so a preview and a later publish may give
        // different angles.
        val angleRad = SeerInstantActionsService.rotateLoadWorldAngleRad(cmd.revolveYaw, chasOrDeg)
        // HARD is the VDA 5050 blocking type, so the robot must not drive while the load rotates.
        return SeerInstantActionsService.buildInstantPayload(
            robotInfo,
            cmd.taskNo,
            serialNumber,
            headerId,
            "rotateLoad",
            "旋转托盘",
            "HARD",
            SeerInstantActionsService.singleAngleParameter(angleRad),
            topicPrefix,
            topicInstantActionsSuffix
        )
    }
}
