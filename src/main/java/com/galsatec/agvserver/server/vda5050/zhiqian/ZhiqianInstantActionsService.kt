/*
 * Builds the MQTT topic and JSON body for VDA5050 instantActions messages sent to Zhiqian robots.
 * Each builder reads the protocol version, topic manufacturer segment and envelope manufacturer
 * for the robot from Vda5050Env. It joins them into the topic and returns that topic paired with
 * the body serialized by GsonLib. The simple builder writes the envelope and a one-element actions
 * array itself, while the prepare and set-stack builders hand the body to ZhiqianPayloadBuilder.
 * The headerId comes from the caller, so numbering messages in order is the caller's job.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SetStackCmd
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant

/** Zhiqian instantActions 构建。 */
object ZhiqianInstantActionsService {

    /**
     * 构建仅含单条 action 的简单 instantActions。
     *
     * @param headerId envelope 中的 headerId
     * @param actionType 动作类型
     */
    fun buildSimpleInstantPayload(
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        headerId: Long,
        actionType: String,
        topicPrefix: String,
        topicInstantActionSuffix: String,
        actionDescription: String = "",
        blockingType: String = "",
    ): Pair<String, String> {
        // Instant.toString gives ISO-8601 in UTC with a trailing Z, so the envelope timestamp does
        // not depend on the server's time zone.
        val timestamp = Instant.now().toString()
        val protocolVersion = Vda5050Env.protocolVersion(robotInfo)
        val mqttTopicSegment = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val envelopeManufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        // For example, prefix "p", version "v2", segment "m", serial "S1" and suffix
        // "instantActions" give "p/v2/m/S1/instantActions". The topic uses mqttTopicSegment, while
        // the envelope inside the body uses envelopeManufacturer, and the two can differ.
        val topic = "$topicPrefix/$protocolVersion/$mqttTopicSegment/$serialNumber/$topicInstantActionSuffix"
        val body = JsonObject().apply {
            ZhiqianPayloadBuilder.putEnvelope(this, headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
            val actions = JsonArray()
            actions.add(
                JsonObject().apply {
                    addProperty("actionType", actionType)
                    // The actionId is derived only from taskNo, so building twice for the same
                    // task yields the same actionId.
                    addProperty("actionId", ZhiqianIds.actionIdForTaskNo(taskNo))
                    // Both strings are written even when left at their defaults, so the keys are
                    // always present in the action.
                    addProperty("actionDescription", actionDescription)
                    addProperty("blockingType", blockingType)
                    // This builder never sends parameters, and actionParameters is always an empty
                    // array.
                    add("actionParameters", JsonArray())
                },
            )
            add("actions", actions)
        }
        // The topic comes first and the JSON text second, and callers destructure the result in
        // that order.
        return topic to GsonLib.toJson(body)
    }

    fun buildPrepareInstantPayload(
        robotInfo: RobotInfo,
        cmd: LiftRevolveCmd,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicInstantActionSuffix: String,
    ): Pair<String, String> {
        val timestamp = Instant.now().toString()
        val protocolVersion = Vda5050Env.protocolVersion(robotInfo)
        val mqttTopicSegment = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val envelopeManufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        val topic = "$topicPrefix/$protocolVersion/$mqttTopicSegment/$serialNumber/$topicInstantActionSuffix"
        // The command's yaw goes through ZhiqianAngleSupport.revolveYawRad before it is passed on,
        // while liftHigh is passed unchanged as liftHighM.
        val body = ZhiqianPayloadBuilder.buildPrepareInstantBody(
            headerId = headerId,
            timestamp = timestamp,
            envelopeManufacturer = envelopeManufacturer,
            protocolVersion = protocolVersion,
            serialNumber = serialNumber,
            actionId = ZhiqianIds.actionIdForTaskNo(cmd.taskNo),
            liftHighM = cmd.liftHigh,
            revolveYawRad = ZhiqianAngleSupport.revolveYawRad(cmd.revolveYaw),
        )
        return topic to GsonLib.toJson(body)
    }

    fun buildSetStackInstantPayload(
        robotInfo: RobotInfo,
        cmd: SetStackCmd,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicInstantActionSuffix: String,
    ): Pair<String, String> {
        val timestamp = Instant.now().toString()
        val protocolVersion = Vda5050Env.protocolVersion(robotInfo)
        val mqttTopicSegment = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val envelopeManufacturer = Vda5050Env.envelopeManufacturer(robotInfo)
        val topic = "$topicPrefix/$protocolVersion/$mqttTopicSegment/$serialNumber/$topicInstantActionSuffix"
        // The command's stackingState is mapped through ZhiqianPayloadBuilder.stackingStateValue
        // instead of being written directly.
        val body = ZhiqianPayloadBuilder.buildSetStackInstantBody(
            headerId = headerId,
            timestamp = timestamp,
            envelopeManufacturer = envelopeManufacturer,
            protocolVersion = protocolVersion,
            serialNumber = serialNumber,
            actionId = ZhiqianIds.actionIdForTaskNo(cmd.taskNo),
            stackingState = ZhiqianPayloadBuilder.stackingStateValue(cmd.stackingState),
        )
        return topic to GsonLib.toJson(body)
    }
}
