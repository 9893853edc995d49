/*
 * Builds the JSON bodies of VDA5050 order and instantActions messages with Gson. Each public
 * builder first makes its parameter array or path nodes, then wraps them in a new JsonObject whose
 * header fields are written by putEnvelope. Instant actions go through instantActionsRoot, which
 * puts exactly one action into the actions array. No state is kept between calls, so the builders
 * can be called in any order, and the caller supplies every header value. Numbers inside
 * actionParameters become strings through formatNum, while node and edge fields keep plain JSON
 * numbers.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

/**
 * VDA5050 载荷：order / instantActions 的 JSON 组装。
 *
 * 分区：公共信封 → 立即指令（prepare/setStack/内外部取放）→ 订单（原地旋转/两点移动）→ 私有构建块。
 * `actionParameters` 的 value 一律 String；数字用 [formatNum] 转串。
 */
object ZhiqianPayloadBuilder {

    // ==========================================
    // 公共：orderRequest / instantActions 信封
    // ==========================================

    fun putEnvelope(
        body: JsonObject,
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String
    ) {
        // Writes into the body the caller passes in. The body is a map, so calling this twice on
        // the same object overwrites the earlier header values instead of adding new ones.
        body.addProperty("headerId", headerId)
        body.addProperty("timestamp", timestamp)
        // The protocolVersion argument is stored under the key version, not under a key of its own
        // name.
        body.addProperty("version", protocolVersion)
        body.addProperty("manufacturer", envelopeManufacturer)
        body.addProperty("serialNumber", serialNumber)
    }

    // ==========================================
    // instantActions
    // ==========================================

    /** prepare instantAction：liftHigh / revolveYaw */
    fun buildPrepareInstantBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        actionId: String,
        liftHighM: Double,
        revolveYawRad: Double
    ): JsonObject {
        // The parameter order is fixed: liftHigh, then revolveYaw.
        val params = JsonArray().apply {
            // formatNum rounds to six decimals with Locale.US, so the separator is always a dot,
            // and then drops trailing zeros and a bare dot. For example, 1.5 becomes "1.500000"
            // and then "1.5", and 2.0 becomes "2.000000", then "2.", then "2".
            add(param("liftHigh", formatNum(liftHighM)))
            add(param("revolveYaw", formatNum(revolveYawRad)))
        }
        return instantActionsRoot(
            headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber,
            actionType = "prepare",
            actionId = actionId,
            params = params
        )
    }

    /** stackingState 状态字串（逗号分隔；空白或 "0" 的格口写为空，其余原样） */
    fun stackingStateValue(slots: List<String>): String =
        slots.joinToString(",") { slot ->
            if (slot.isBlank() || slot == "0") "" else slot
        }

    /** setStack：stackingState 推送（逗号分隔格口状态） */
    fun buildSetStackInstantBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        actionId: String,
        stackingState: String
    ): JsonObject {
        // The string is used exactly as given. stackingStateValue produces this format: the slots
        // ["A","0"," ","B"] become "A,,,B", because blank slots and "0" turn into empty fields.
        val params = JsonArray().apply {
            add(param("stackingState", stackingState))
        }
        return instantActionsRoot(
            headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber,
            actionType = "setStack",
            actionId = actionId,
            params = params
        )
    }

    /** take / put instantAction：外部取放（货架） */
    fun buildExternalTakePutInstantBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        actionType: String,
        actionId: String,
        shelvePositionX: Double,
        shelvePositionY: Double,
        shelvePositionZ: Double,
        shelveOrientationRad: Double,
        boxId: String,
        boxCheck: Int,
        scanMode: Int,
        releaseMode: Int? = null  // 仅 put 使用，缺省写 0
    ): JsonObject {
        // This check fails with IllegalArgumentException before any JSON is built, so a bad action
        // type never produces a partial body.
        require(actionType == "take" || actionType == "put") { "外部取放仅允许 take/put，实际=$actionType" }
        val params = JsonArray().apply {
            add(param("shelvePositionX", formatNum(shelvePositionX)))
            add(param("shelvePositionY", formatNum(shelvePositionY)))
            add(param("shelvePositionZ", formatNum(shelvePositionZ)))
            add(param("shelveOrientation", formatNum(shelveOrientationRad)))
            // take sends boxId, boxCheck and scanMode. put sends only scanMode and releaseMode, so
            // the boxId and boxCheck arguments are ignored for put.
            if (actionType == "take") {
                add(param("boxId", boxId))
                add(param("boxCheck", boxCheck.toString()))
                add(param("scanMode", scanMode.toString()))
            } else {
                // put：不带 boxId / boxCheck
                add(param("scanMode", scanMode.toString()))
                // A null releaseMode is sent as "0". For take, releaseMode is ignored whatever its
                // value.
                add(param("releaseMode", (releaseMode ?: 0).toString()))
            }
        }
        // The checked actionType is passed through, so the action type in the JSON is always
        // "take" or "put".
        return instantActionsRoot(
            headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber,
            actionType = actionType,
            actionId = actionId,
            params = params
        )
    }

    /** pick / store instantAction：内部取放（货柜层） */
    fun buildInternalPickStoreInstantBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        actionType: String,
        actionId: String,
        boxId: String,
        boxCheck: Int,
        layer: Int,
        scanMode: Int? = null
    ): JsonObject {
        // As in the external builder, any type other than pick or store throws before anything is
        // assembled.
        require(actionType == "pick" || actionType == "store") { "内部取放仅允许 pick/store，实际=$actionType" }
        val params = JsonArray().apply {
            add(param("boxId", boxId))
            add(param("boxCheck", boxCheck.toString()))
            add(param("layer", layer.toString()))
            // scanMode is added only for pick, and only when it is non-null. For store it is
            // dropped even if the caller provides it.
            if (actionType == "pick" && scanMode != null) {
                add(param("scanMode", scanMode.toString()))
            }
        }
        return instantActionsRoot(
            headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber,
            actionType = actionType,
            actionId = actionId,
            params = params
        )
    }

    // ==========================================
    // order
    // ==========================================

    /** 原地旋转：单节点 order，无 edge */
    fun buildInPlaceRotateOrderBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        orderId: String,
        nodeId: String,
        x: Double,
        y: Double,
        thetaRad: Double
    ): JsonObject {
        // The single node uses sequenceId 0, so the order has a node but no edge to sequence
        // against.
        val node = buildPathNode(nodeId = nodeId, sequenceId = 0, x = x, y = y, thetaRad = thetaRad)
        return JsonObject().apply {
            putEnvelope(this, headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
            addProperty("orderId", orderId)
            // orderUpdateId is always 0 and zoneSetId is an empty string, so each order built here
            // is sent as a fresh order rather than an update.
            addProperty("orderUpdateId", 0)
            addProperty("zoneSetId", "")
            add("nodes", JsonArray().apply { add(node) })
            // The edges key is still written, as an empty array, rather than left out.
            add("edges", JsonArray())
        }
    }

    /** 两点移动：nodes=起讫点（sequenceId 均为 0），edges=起点到终点的一条边 */
    fun buildTwoNodeOrderBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        orderId: String,
        startNodeId: String,
        endNodeId: String,
        startX: Double,
        startY: Double,
        startThetaRad: Double,
        endX: Double,
        endY: Double,
        endThetaRad: Double,
        edgeMaxSpeedMps: Double,
        edgeOrientationRad: Double
    ): JsonObject {
        // Both nodes get sequenceId 0, and the edge below also uses 0, so the three elements share
        // one sequence number.
        val startNode = buildPathNode(nodeId = startNodeId, sequenceId = 0, x = startX, y = startY, thetaRad = startThetaRad)
        val endNode = buildPathNode(nodeId = endNodeId, sequenceId = 0, x = endX, y = endY, thetaRad = endThetaRad)
        val edge = JsonObject().apply {
            // The edge id joins the two node ids with a hyphen, for example "N1" and "N2" give
            // "N1-N2".
            addProperty("edgeId", "$startNodeId-$endNodeId")
            addProperty("sequenceId", 0)
            addProperty("released", true)
            addProperty("startNodeId", startNodeId)
            addProperty("endNodeId", endNodeId)
            // maxSpeed and orientation are written as JSON numbers, not through formatNum, because
            // only actionParameters values must be strings.
            addProperty("maxSpeed", edgeMaxSpeedMps)
            // moveMode, orientationType and rotationAllowed are constants, so every edge gets the
            // same values whatever the inputs.
            addProperty("moveMode", "OPENTHERADARBARRIER")
            addProperty("orientation", edgeOrientationRad)
            addProperty("orientationType", "TANGENTIAL")
            addProperty("rotationAllowed", false)
        }
        // The envelope is written first, so its keys come before orderId in the serialized output,
        // since Gson keeps insertion order.
        return JsonObject().apply {
            putEnvelope(this, headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
            addProperty("orderId", orderId)
            addProperty("orderUpdateId", 0)
            addProperty("zoneSetId", "")
            add("nodes", JsonArray().apply {
                add(startNode)
                add(endNode)
            })
            add("edges", JsonArray().apply { add(edge) })
        }
    }

    // ==========================================
    // 共享私有构建块
    // ==========================================

    /** instantActions 根 = 信封 + `actions[0]`（actionType / actionId / actionParameters） */
    private fun instantActionsRoot(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        actionType: String,
        actionId: String,
        params: JsonArray,
        blockingType: String = ""
    ): JsonObject = JsonObject().apply {
        // The envelope goes in before actions, so the header keys lead the serialized JSON.
        putEnvelope(this, headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
        add(
            "actions",
            JsonArray().apply {
                // Exactly one action object is added. A call sends one instant action per message.
                add(
                    JsonObject().apply {
                        addProperty("actionType", actionType)
                        addProperty("actionId", actionId)
                        // actionDescription is always an empty string.
                        addProperty("actionDescription", "")
                        // No public builder passes blockingType, so every instant action built
                        // here has an empty blockingType.
                        addProperty("blockingType", blockingType)
                        // The caller's array is attached directly as actionParameters, and every
                        // element has the key/value shape made by param.
                        add("actionParameters", params)
                    }
                )
            }
        )
    }

    /** 标准 pathNode（节点位姿键 x/y/theta） */
    private fun buildPathNode(
        nodeId: String,
        sequenceId: Int,
        x: Double,
        y: Double,
        thetaRad: Double
    ): JsonObject = JsonObject().apply {
        // released is fixed to true, so each node is part of the released part of the order.
        addProperty("nodeId", nodeId)
        addProperty("sequenceId", sequenceId)
        addProperty("released", true)
        add(
            "nodePosition",
            JsonObject().apply {
                // x, y and theta go in unchanged as JSON numbers. Theta is the radian value given
                // by the caller.
                addProperty("x", x)
                addProperty("y", y)
                addProperty("theta", thetaRad)
                // Both allowed deviations are 0, and mapId and mapDescription are empty strings,
                // whatever the input.
                addProperty("allowedDeviationXY", 0)
                addProperty("allowedDeviationTheta", 0)
                addProperty("mapId", "")
                addProperty("mapDescription", "")
            }
        )
        // Nodes carry an empty actions array, so no node-level action is ever attached here.
        add("actions", JsonArray())
    }

    private fun param(key: String, value: String) = JsonObject().apply {
        // Each parameter becomes an object {"key": key, "value": value}, and the value is always a
        // JSON string.
        addProperty("key", key)
        addProperty("value", value)
    }

    /** instantAction 的 `actionParameters[].value` 仅 String；数字转串。浮点用 %.6f 去尾零。 */
    private fun formatNum(v: Double): String =
        String.format(Locale.US, "%.6f", v).trimEnd('0').trimEnd('.').ifEmpty { "0" }
}
