/*
 * Turns reset-position commands for HIK VDA 5050 robots into an initPosition instant action sent
 * over MQTT. The flow runs onRcsCmd → tryPublishFromResetPosition → tryPublish → publishResolved,
 * and the last step first cancels any stale order through HikStaleUplinkOrderGate. Sending is then
 * deferred via Vda5050PublishDelay before doPublish runs. buildPreviewOrNull repeats the parsing
 * and map resolution but never cancels or sends anything. buildPayload is shared by preview and
 * real publish, so both emit the same key/value parameter list.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.agvcmd.ResetPositionCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050PublishDelay
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * 海康切图：[ResetPositionCmd] → 内部 cancel → initPosition（instantActions）。
 *
 * [buildPreviewOrNull] 只生成 topic + JSON，不下发。
 */
object HikInitPositionCommandHandler {

    /**
     * Read once when the object is initialized, so later changes to the environment are not seen
     * here.
     */
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicInstantActionsSuffix = Vda5050Env.mqttTopicInstantActionsSuffix()

    fun onRcsCmd(msg: RcsCmdMsg) {
        val cmd = msg.cmd
        // Other command types and non-HIK robots are ignored silently, without a log line.
        if (cmd !is ResetPositionCmd) return
        if (!shouldHandle(msg.robotId)) return
        tryPublishFromResetPosition(msg.robotId, cmd)
    }

    /** `[ResetPosition] initPosition（cancel→initPosition）` */
    fun tryPublishFromResetPosition(robotId: Long, cmd: ResetPositionCmd): Boolean {
        val params = HikInitPositionParams.fromResetPositionOrNull(cmd)
        // A null result means the command lacks what fromResetPositionOrNull requires (the log
        // names the map), so nothing is cancelled or sent.
        if (params == null) {
            VDACommandService.log(robotId, "HikInitPosition", "海康 initPosition 需要 map=…（协议 map 可空是为兼容智千；测切图请手动带上）")
            return false
        }
        VDACommandService.log(
            robotId,
            "HikInitPosition",
            "reset-position→cancelOrder→initPosition map=${params.mapId} x=${params.x} y=${params.y} theta=${params.thetaRad} isChangeRCS=${params.isChangeRcs} naviType=${params.naviType}"
        )
        // True only means the cancel-then-publish chain was scheduled, not that the robot received
        // the message.
        return tryPublish(robotId, params, cmd.taskNo)
    }

    /** 先 cancel，再下发 initPosition。 */
    fun tryPublish(robotId: Long, params: HikInitPositionParams, taskNo: Long? = null): Boolean {
        val maps = resolveMapIds(params)
        if (maps == null) {
            VDACommandService.log(robotId, "HikInitPosition", "无效 mapId=${params.mapId}")
            return false
        }
        return publishResolved(robotId, params, maps, taskNo)
    }

    /**
     * 仅生成 topic + JSON，不下发。
     */
    fun buildPreviewOrNull(
        robotId: Long,
        cmd: ResetPositionCmd,
        headerId: Long,
    ): Pair<String, String>? {
        // Every failed step yields null with no log. The caller supplies headerId instead of
        // getting one from VDACommandService.nextHeaderId as doPublish does.
        if (!shouldHandle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        val params = HikInitPositionParams.fromResetPositionOrNull(cmd) ?: return null
        val maps = resolveMapIds(params) ?: return null
        // Preview reads lastNodeId now, whereas the real publish reads it only after the cancel
        // completes, so the two can differ.
        val lastNodeId = readLastNodeId(robotId)
        return buildPayload(
            robotInfo = robotInfo,
            taskNo = cmd.taskNo,
            serialNumber = VDACommandService.getVdaSerialNumber(robotInfo),
            headerId = headerId,
            params = params,
            mapIds = maps,
            lastNodeId = lastNodeId
        )
    }

    private fun shouldHandle(robotId: Long): Boolean {
        // Both the VDA flag and a stored RobotInfo whose envelope vendor is HIK are required, and
        // a missing RobotInfo counts as not HIK.
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return false
        val robotInfo = RobotInfoService.get(robotId) ?: return false
        return Vda5050Env.envelopeVendor(robotInfo) == Vda5050Vendor.HIK
    }

    private fun resolveMapIds(params: HikInitPositionParams): MapIds? {
        // Example: mapId " A1 ", slamMapId "" and qrMapId " Q " give MapIds("A1", "A1", "Q"). A
        // blank mapId gives null.
        val primary = params.mapId.trim()
        if (primary.isEmpty()) return null
        return MapIds(
            mapId = primary,
            slamMapId = params.slamMapId.trim().ifEmpty { primary },
            qrMapId = params.qrMapId.trim().ifEmpty { primary }
        )
    }

    /** VDA state 缓存的 lastNodeId；缺失则用 RCS 的 vdaLastNodeId。 */
    private fun readLastNodeId(robotId: Long): String {
        // A non-empty trimmed value from the cached VDA state wins and returns early from inside
        // let.
        VDAStateService.getLastStateJson(robotId)
            ?.get("lastNodeId")
            ?.asString
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }
        val robotstate = RobotLsmService.get(robotId)?.robotstate
        // Falls back to an empty string when neither source has a value, so the payload still
        // carries a lastNodeId key.
        return robotstate?.vdaLastNodeId?.trim().orEmpty()
    }

    private fun publishResolved(
        robotId: Long,
        params: HikInitPositionParams,
        mapIds: MapIds,
        taskNo: Long?,
    ): Boolean {
        // Rechecked here because tryPublish is public and can be reached without passing through
        // onRcsCmd.
        if (!shouldHandle(robotId)) {
            VDACommandService.log(robotId, "HikInitPosition", "非海康 VDA 车，跳过 initPosition")
            return false
        }
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "HikInitPosition", "MQTT 没连上，initPosition 先不下发")
            return false
        }
        if (RobotInfoService.get(robotId) == null) {
            VDACommandService.log(robotId, "HikInitPosition", "未找到 RobotInfo")
            return false
        }

        VDACommandService.log(robotId, "HikInitPosition", "切图前内部cancel→initPosition map=${mapIds.mapId}")
        // The block runs only after the cancel finishes. Connection and RobotInfo are checked
        // again inside because either can change while the cancel is in progress.
        HikStaleUplinkOrderGate.cancelThen(robotId, "initPosition切图前cancel→${mapIds.mapId}") {
            if (!VDAConnectionService.isConnected()) {
                VDACommandService.log(robotId, "HikInitPosition", "cancel 完成后 MQTT 已断，initPosition 不下发")
                return@cancelThen
            }
            val latest = RobotInfoService.get(robotId) ?: run {
                VDACommandService.log(robotId, "HikInitPosition", "cancel 完成后未找到 RobotInfo")
                return@cancelThen
            }
            // Uses the caller's taskNo when given; otherwise allocates one through inccmdno on the
            // robot's LSM entry, and stops if that entry is missing.
            val resolvedTaskNo = taskNo
                ?: RobotLsmService.get(robotId)?.inccmdno()
                ?: run {
                    VDACommandService.log(robotId, "HikInitPosition", "cancel 完成后无法分配 taskNo")
                    return@cancelThen
                }
            val lastNodeId = readLastNodeId(robotId)
            val reason = "initPosition→${mapIds.mapId}"
            // The actual send is deferred again until Vda5050PublishDelay reports the robot ready
            // for this reason.
            Vda5050PublishDelay.afterReady(robotId, reason) {
                doPublish(robotId, latest, resolvedTaskNo, params, mapIds, lastNodeId)
            }
        }
        // Returned before the callbacks run, so any failure after scheduling only shows up in the
        // log.
        return true
    }

    private fun doPublish(
        robotId: Long,
        robotInfo: RobotInfo,
        taskNo: Long,
        params: HikInitPositionParams,
        mapIds: MapIds,
        lastNodeId: String,
    ) {
        val serialNumber = VDACommandService.getVdaSerialNumber(robotInfo)
        // The header id is taken per serial number and instant-actions suffix immediately before
        // building, so each real publish gets its own id.
        val headerId = VDACommandService.nextHeaderId(robotInfo, serialNumber, topicInstantActionsSuffix)
        val (topic, payload) = buildPayload(
            robotInfo = robotInfo,
            taskNo = taskNo,
            serialNumber = serialNumber,
            headerId = headerId,
            params = params,
            mapIds = mapIds,
            lastNodeId = lastNodeId
        )
        // The action id is computed here only for the log description.
        val actionId = HikMoveOrderService.actionIdForTaskNo(taskNo)
        VDACommandService.publishVdaCommandJson(
            robotId,
            topic,
            payload,
            "initPosition instantActions actionId=$actionId map=${mapIds.mapId}"
        )
    }

    private fun buildPayload(
        robotInfo: RobotInfo,
        taskNo: Long,
        serialNumber: String,
        headerId: Long,
        params: HikInitPositionParams,
        mapIds: MapIds,
        lastNodeId: String,
    ): Pair<String, String> {
        // The parameters are a VDA list of {key, value} objects. The map ids come from MapIds, so
        // slam and QR ids are never blank.
        val actionParameters = JsonArray().apply {
            addKv("mapID", mapIds.mapId)
            addKv("lastNodeId", lastNodeId)
            // 协议 value=number；第二个参数须为 Number 才写出 JSON number（String 会变成 "1.7"）
            addKv("x", params.x)
            addKv("y", params.y)
            addKv("theta", params.thetaRad)
            addKv("isChangeRCS", params.isChangeRcs)
            addKv("isUseOffsetAngle", params.isUseOffsetAngle)
            addKv("isUseQrCode", params.isUseQrCode)
            addKv("offsetAngle", params.offsetAngle)
            addKv("naviType", params.naviType)
            addKv("qrMapId", mapIds.qrMapId)
            addKv("slamMapId", mapIds.slamMapId)
            addKv("texMapId", params.texMapId)
            addKv("url", params.url)
        }
        // The three unnamed strings fill the positions that follow headerId. "HARD" is a VDA 5050
        // blocking type, under which the vehicle runs no other action or driving in parallel.
        return HikInstantActionsService.buildInstantPayload(
            robotInfo = robotInfo,
            taskNo = taskNo,
            serialNumber = serialNumber,
            headerId = headerId,
            "initPosition",
            "initPosition",
            "HARD",
            actionParameters = actionParameters,
            topicPrefix = topicPrefix,
            topicInstantActionsSuffix = topicInstantActionsSuffix
        )
    }

    /**
     * Kotlin picks this overload for String values, which Gson writes as JSON strings.
     */
    private fun JsonArray.addKv(key: String, value: String) {
        val obj = JsonObject()
        obj.addProperty("key", key)
        obj.addProperty("value", value)
        add(obj)
    }

    /**
     * Picked for numeric values, which Gson writes as JSON numbers.
     */
    private fun JsonArray.addKv(key: String, value: Number) {
        val obj = JsonObject()
        obj.addProperty("key", key)
        obj.addProperty("value", value)
        add(obj)
    }

    /**
     * Holds the trimmed map ids after resolveMapIds has replaced blank ones with the primary id.
     */
    private data class MapIds(
        val mapId: String,
        val slamMapId: String,
        val qrMapId: String,
    )
}
