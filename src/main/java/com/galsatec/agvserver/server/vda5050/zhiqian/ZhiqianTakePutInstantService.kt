/*
 * Builds Zhiqian VDA 5050 instantActions messages for four box actions, each returned as an MQTT
 * topic paired with a JSON string. Every public builder first calls topicAndEnvelope, which
 * captures one timestamp and reads the protocol version and manufacturer values from the
 * RobotInfo. It then passes those values and the command's fields to ZhiqianPayloadBuilder and
 * serializes the result with GsonLib. The take and put builders send the shelf pose and scan
 * settings, while pick and store send only the box and layer. The object keeps no state between
 * calls, so the builders can be called in any order.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.agvcmd.PickBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.StoreBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.json.GsonLib
import java.time.Instant

/**
 * 智千 instantActions JSON：`take`/`put`、`pick`/`store`（actionId 由引擎 taskNo 生成）。
 */
object ZhiqianTakePutInstantService {

    /**
     * Holds the header values for one message, so the topic and the body share the same version
     * string and the same single timestamp.
     */
    private data class Envelope(val timestamp: String, val version: String, val manufacturer: String)

    // ─── 公共：构建 topic + envelope（take/put/pick/store 共用）──────────────────────

    private fun topicAndEnvelope(
        robotInfo: RobotInfo,
        serialNumber: String,
        topicPrefix: String,
        topicInstantActionSuffix: String
    ): Pair<String, Envelope> {
        /**
         * Instant.toString gives an ISO-8601 UTC instant ending in Z. It is read once here, so
         * every field built from this call carries the same time.
         */
        val timestamp = Instant.now().toString()
        val version = Vda5050Env.protocolVersion(robotInfo)
        /**
         * The topic segment and the body's manufacturer field come from two separate Vda5050Env
         * calls, so they are not assumed to be the same text.
         */
        val manu = Vda5050Env.mqttTopicManufacturerSegment(robotInfo)
        val manuBody = Vda5050Env.envelopeManufacturer(robotInfo)
        /**
         * For example, prefix "uagv", version "v2", manu "M", serial "S1" and suffix
         * "instantActions" give "uagv/v2/M/S1/instantActions". The version in this path is the
         * same string that goes into the body's protocolVersion.
         */
        val topic = "$topicPrefix/$version/$manu/$serialNumber/$topicInstantActionSuffix"
        return topic to Envelope(timestamp, version, manuBody)
    }

    // ─── 外部取递指令（带货架位姿）────────────────────

    /** 外部取递：take */
    fun buildExternalTakePayload(
        robotInfo: RobotInfo,
        cmd: TakeBoxCmd,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicInstantActionSuffix: String
    ): Pair<String, String> {
        val (topic, env) = topicAndEnvelope(robotInfo, serialNumber, topicPrefix, topicInstantActionSuffix)
        // The actionId comes from the command's taskNo through ZhiqianIds, and the shelf
        // orientation is converted by ZhiqianAngleSupport before it goes into the body.
        val root = ZhiqianPayloadBuilder.buildExternalTakePutInstantBody(
            headerId = headerId,
            timestamp = env.timestamp,
            envelopeManufacturer = env.manufacturer,
            protocolVersion = env.version,
            serialNumber = serialNumber,
            actionType = "take",
            actionId = ZhiqianIds.actionIdForTaskNo(cmd.taskNo),
            shelvePositionX = cmd.shelvePositionX,
            shelvePositionY = cmd.shelvePositionY,
            shelvePositionZ = cmd.shelvePositionZ,
            shelveOrientationRad = ZhiqianAngleSupport.shelveOrientationRad(cmd.shelveOrientation),
            boxId = cmd.boxId,
            boxCheck = cmd.boxCheck,
            scanMode = cmd.scanMode
        )
        // The first element is the publish topic and the second is the serialized instantActions
        // body.
        return topic to GsonLib.toJson(root)
    }

    /** 外部取递：put（带 ReleaseBoxCmd 的释放模式） */
    fun buildExternalPutPayload(
        robotInfo: RobotInfo,
        cmd: ReleaseBoxCmd,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicInstantActionSuffix: String
    ): Pair<String, String> {
        val (topic, env) = topicAndEnvelope(robotInfo, serialNumber, topicPrefix, topicInstantActionSuffix)
        // The put body is built the same way as take, except for actionType "put" and the added
        // releaseMode from ReleaseBoxCmd.
        val root = ZhiqianPayloadBuilder.buildExternalTakePutInstantBody(
            headerId = headerId,
            timestamp = env.timestamp,
            envelopeManufacturer = env.manufacturer,
            protocolVersion = env.version,
            serialNumber = serialNumber,
            actionType = "put",
            actionId = ZhiqianIds.actionIdForTaskNo(cmd.taskNo),
            shelvePositionX = cmd.shelvePositionX,
            shelvePositionY = cmd.shelvePositionY,
            shelvePositionZ = cmd.shelvePositionZ,
            shelveOrientationRad = ZhiqianAngleSupport.shelveOrientationRad(cmd.shelveOrientation),
            boxId = cmd.boxId,
            boxCheck = cmd.boxCheck,
            scanMode = cmd.scanMode,
            releaseMode = cmd.releaseMode
        )
        return topic to GsonLib.toJson(root)
    }

    /** 内取递：pick（取件，payload 不含 pose） */
    fun buildInternalPickPayload(
        robotInfo: RobotInfo,
        cmd: PickBoxCmd,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicInstantActionSuffix: String
    ): Pair<String, String> {
        val (topic, env) = topicAndEnvelope(robotInfo, serialNumber, topicPrefix, topicInstantActionSuffix)
        // Pick uses the internal body builder, which takes no shelf position or orientation. The
        // box location is given only by layerNo, passed as layer.
        val root = ZhiqianPayloadBuilder.buildInternalPickStoreInstantBody(
            headerId = headerId,
            timestamp = env.timestamp,
            envelopeManufacturer = env.manufacturer,
            protocolVersion = env.version,
            serialNumber = serialNumber,
            actionType = "pick",
            actionId = ZhiqianIds.actionIdForTaskNo(cmd.taskNo),
            boxId = cmd.boxId,
            boxCheck = cmd.boxCheck,
            layer = cmd.layerNo
        )
        return topic to GsonLib.toJson(root)
    }

    /** 内取递：store（送件，payload 不含 pose） */
    fun buildInternalStorePayload(
        robotInfo: RobotInfo,
        cmd: StoreBoxCmd,
        serialNumber: String,
        headerId: Long,
        topicPrefix: String,
        topicInstantActionSuffix: String
    ): Pair<String, String> {
        val (topic, env) = topicAndEnvelope(robotInfo, serialNumber, topicPrefix, topicInstantActionSuffix)
        // Store is the same as pick except for actionType "store".
        val root = ZhiqianPayloadBuilder.buildInternalPickStoreInstantBody(
            headerId = headerId,
            timestamp = env.timestamp,
            envelopeManufacturer = env.manufacturer,
            protocolVersion = env.version,
            serialNumber = serialNumber,
            actionType = "store",
            actionId = ZhiqianIds.actionIdForTaskNo(cmd.taskNo),
            boxId = cmd.boxId,
            boxCheck = cmd.boxCheck,
            layer = cmd.layerNo
        )
        return topic to GsonLib.toJson(root)
    }

}
