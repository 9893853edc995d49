/*
 * Turns chassis-rotate commands from the RCS into VDA5050 instantActions messages for robots whose
 * envelope vendor is SEER, and publishes them over MQTT. onRcsCmd filters by command type and
 * vehicle. publishRotate and proceedPublishRotate then check the MQTT connection, the robot lookup
 * and the motion gate flags, logging a blocked downlink when the connection or a gate flag stops
 * the command. They then hand the publish step to SeerMotionPublishGate. buildPayload is shared by
 * the live path and buildRotatePreviewOrNull; it picks a "turn" action when the command carries
 * the tray and "rotateAgv" otherwise.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.VdaRobotDiagnosticContext
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object SeerRotateCommandHandler {
    /**
     * Sent as the "mode" parameter of every "turn" action.
     */
    private const val TURN_MODE_LOCALIZATION = 1

    /**
     * Both topic parts are evaluated once, when the object is initialised, and go into every built
     * payload.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicInstantActionsSuffix = Vda5050Env.mqttTopicInstantActionsSuffix()

    /**
     * Runs for every RCS command; anything other than a ChasRotateCmd, or a robot that is not a
     * SEER VDA5050 vehicle, is ignored without logging.
     */
    fun onRcsCmd(msg: RcsCmdMsg) {
        val cmd = msg.cmd
        if (cmd !is ChasRotateCmd) return
        if (!shouldHandle(msg.robotId)) return
        publishRotate(msg.robotId, cmd)
    }

    /**
     * True only if the robot is flagged as a VDA5050 vehicle, has a RobotInfo record, and that
     * record's envelope vendor is SEER; a missing record counts as not handled.
     */
    private fun shouldHandle(robotId: Long): Boolean {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val info = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(info) == Vda5050Vendor.SEER
    }

    private fun publishRotate(robotId: Long, cmd: ChasRotateCmd) {
        // With MQTT down, the command is logged as blocked and dropped, not queued.
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, "MQTT 没连上，这条指令先不下发")
            return
        }
        // A robot unknown to RobotLsmService drops the command without logging.
        val robot = RobotLsmService.get(robotId) ?: return
        proceedPublishRotate(robotId, robot, cmd)
    }

    private fun proceedPublishRotate(robotId: Long, robot: SmartAgv2403, cmd: ChasRotateCmd) {
        // A non-null result is the reason motion is not allowed; it is logged and nothing is sent.
        val gate = VDACommandService.vdaGateFlagsAllowMotionReason(robot, cmd)
        if (gate != null) {
            VDACommandService.logDownlinkBlockedIfPreviewAvailable(robotId, cmd, gate)
            return
        }
        val info = RobotInfoService.get(robotId) ?: return
        val serialNumber = VDACommandService.getVdaSerialNumber(info)
        // The tag mirrors the branch chosen in buildPayload; e.g. taskNo 7 without tray gives
        // "rotateAgv instantActions action-7".
        val actionTag = if (cmd.withTray) "turn instantActions action-${cmd.taskNo}" else "rotateAgv instantActions action-${cmd.taskNo}"
        // The header id is drawn inside the block, so an id is only consumed if the block is run.
        SeerMotionPublishGate.ensureReadyForMotion(robotId, cmd.taskNo, actionTag) {
            val headerId = VDACommandService.nextHeaderId(info, serialNumber, topicInstantActionsSuffix)
            val (topic, payload) = buildPayload(info, robotId, cmd, serialNumber, headerId)
            VDACommandService.publishVdaCommandJson(robotId, topic, payload, actionTag)
        }
    }

    /**
     * Produces the same topic and payload as a live publish, but with a caller-supplied header id
     * and without connection, robot state or gate checks; null when the robot is not a SEER
     * VDA5050 vehicle.
     */
    fun buildRotatePreviewOrNull(robotId: Long, cmd: ChasRotateCmd, headerId: Long): Pair<String, String>? {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val info = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(info) != Vda5050Vendor.SEER) return null
        val serialNumber = VDACommandService.getVdaSerialNumber(info)
        return buildPayload(info, robotId, cmd, serialNumber, headerId)
    }

    private fun buildPayload(
        info: RobotInfo,
        robotId: Long,
        cmd: ChasRotateCmd,
        serialNumber: String,
        headerId: Long
    ): Pair<String, String> {
        // withTray selects the "turn" action; without it the "rotateAgv" action is used.
        return if (cmd.withTray) {
            buildTurnPayload(info, robotId, cmd, serialNumber, headerId)
        } else {
            buildRotateAgvPayload(info, robotId, cmd, serialNumber, headerId)
        }
    }

    private fun buildTurnPayload(
        info: RobotInfo,
        robotId: Long,
        cmd: ChasRotateCmd,
        serialNumber: String,
        headerId: Long
    ): Pair<String, String> {
        // The current chassis orientation is read at build time, so a preview and a later publish
        // for the same command can carry different values.
        val curChasDeg = VdaRobotDiagnosticContext.chasOrientationDeg(robotId)
        // The target angle and the configured absolute angular speed become the "angle" and "vw"
        // parameter values through SeerInstantActionsService.
        val (angleRad, vwAbsRad) = SeerInstantActionsService.turnAngleAndVw(
            curChasDeg,
            cmd.angle,
            Vda5050Env.seerTurnVwAbsRadPerSec()
        )
        val params = JsonArray().apply {
            add(JsonObject().apply {
                addProperty("key", "angle")
                addProperty("value", angleRad)
            })
            add(JsonObject().apply {
                addProperty("key", "vw")
                addProperty("value", vwAbsRad)
            })
            add(JsonObject().apply {
                addProperty("key", "mode")
                addProperty("value", TURN_MODE_LOCALIZATION)
            })
        }
        // Both action types are sent with HARD blocking.
        return SeerInstantActionsService.buildInstantPayload(
            robotInfo = info,
            taskNo = cmd.taskNo,
            serialNumber = serialNumber,
            headerId = headerId,
            actionType = "turn",
            actionDescription = "整车旋转",
            blockingType = "HARD",
            actionParameters = params,
            topicPrefix = topicPrefix,
            topicInstantActionsSuffix = topicInstantActionsSuffix
        )
    }

    private fun buildRotateAgvPayload(
        info: RobotInfo,
        robotId: Long,
        cmd: ChasRotateCmd,
        serialNumber: String,
        headerId: Long
    ): Pair<String, String> {
        val curChasDeg = VdaRobotDiagnosticContext.chasOrientationDeg(robotId)
        // Only a rotation in degrees is derived here from the current heading and cmd.angle;
        // rotateAgvParameters turns it into the parameter list.
        val rotationDeg = SeerInstantActionsService.rotateAgvRelativeAngleDeg(curChasDeg, cmd.angle)
        return SeerInstantActionsService.buildInstantPayload(
            robotInfo = info,
            taskNo = cmd.taskNo,
            serialNumber = serialNumber,
            headerId = headerId,
            actionType = "rotateAgv",
            actionDescription = "旋转车体",
            blockingType = "HARD",
            actionParameters = SeerInstantActionsService.rotateAgvParameters(rotationDeg),
            topicPrefix = topicPrefix,
            topicInstantActionsSuffix = topicInstantActionsSuffix
        )
    }
}
