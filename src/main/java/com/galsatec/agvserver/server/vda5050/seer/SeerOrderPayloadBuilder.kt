/*
 * Builds Gson JSON bodies for VDA5050-style messages: an instant pick action, a path-navigation
 * order, and a single-node pick or drop order. Each body starts with the envelope fields written
 * by putEnvelope, and the two order bodies then get orderId and orderUpdateId through
 * putOrderRootIds. Action parameter arrays are filled in a fixed key order, and a shared extension
 * appends recfile so both pick variants carry the same recipe path. Turning a path into nodes and
 * edges is delegated to SeerPathSupport, and the caller passes that result into
 * buildMoveOrderBody. The object keeps no state between calls.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * VDA5050 `order` 各类派发体组装。
 */
object SeerOrderPayloadBuilder {

    /** 取货指令参数 `recfile` 使用的接货盘 .shelf 配方文件路径。 */
    const val DEFAULT_PICK_RECFILE = "shelf/s0001.shelf"

    private const val PICK_INSTANT_ACTION_DESCRIPTION =
        "机器人会先将货车抬到 start_height ,然后再抬到 end_height, start_height 可缺省。"

    /** 写入 order.orderId/orderUpdateId（多种 order 共享） */
    fun putOrderRootIds(order: JsonObject, orderId: String) {
        order.addProperty("orderId", orderId)
        // Each call writes 0 here, so no order built by this object carries a later update number.
        order.addProperty("orderUpdateId", 0)
    }

    // ------------------------------------------------------------------
    // 库位取货指令（实例动作）
    // ------------------------------------------------------------------

    /**
     * 库位取货指令：使用 actions（actionType="pick"，blockingType="HARD"，actionId=action-taskNo），
     * 参数 end_height(value=[endHeightM]) 与 recfile。
     */
    fun buildPickInstantBody(
        headerId: Long, timestamp: String,
        envelopeManufacturer: String, protocolVersion: String, serialNumber: String,
        taskNo: Long, endHeightM: Double
    ): JsonObject {
        val body = JsonObject()
        // The instant body gets only the envelope: it has no orderId, nodes or edges, and its
        // actions array sits at the top level.
        body.putEnvelope(headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)

        val actionsArr = JsonArray()
        val action = JsonObject()
        action.addProperty("actionType", "pick")
        // The action id comes from the task number, for example taskNo 42 gives "action-42", so
        // two calls with the same task number produce the same id.
        action.addProperty("actionId", "action-$taskNo")
        action.addProperty("blockingType", "HARD")
        action.addProperty("actionDescription", PICK_INSTANT_ACTION_DESCRIPTION)
        // This path yields only end_height followed by recfile; loadId and use_pgv are added only
        // by the order builder below.
        action.add("actionParameters", pickInstantActionParameters(endHeightM))
        actionsArr.add(action)

        body.add("actions", actionsArr)
        return body
    }

    /**
     * 实例动作 `pick` 的 `actionParameters`：`end_height` 之后为 `recfile`（[DEFAULT_PICK_RECFILE]）。
     */
    private fun pickInstantActionParameters(endHeightM: Double): JsonArray {
        return JsonArray().apply {
            add(JsonObject().apply {
                addProperty("key", "end_height")
                addProperty("value", endHeightM)
            })
            addPickRecfileParameter()
        }
    }

    /**
     * 实例动作 `pick` / `drop`（均走 order，仅 actionType 不同）：`actionParameters`。
     * - 若 [loadId] 非空：第一项 `loadId`；
     * - 再 `end_height`；
     * - 仅 [isPick]：`recfile`（在 `end_height` 之后；配方文件路径默认 `shelf/s0001.shelf`）；
     * - 仅 [usePgv]：`use_pgv`（`value`: true），与 `recfile` 同时存在时顺序为 `recfile` 在前、`use_pgv` 在后。
     */
    private fun pickDropActionParameters(
        endHeightM: Double,
        loadId: String?,
        usePgv: Boolean,
        isPick: Boolean
    ): JsonArray {
        return JsonArray().apply {
            // The load id is trimmed first, so " L7 " is sent as "L7", while null, empty or
            // whitespace-only input leaves the entry out and end_height becomes the first item.
            loadId?.trim()?.takeIf { it.isNotEmpty() }?.let { lid ->
                add(JsonObject().apply {
                    addProperty("key", "loadId")
                    addProperty("value", lid)
                })
            }
            add(JsonObject().apply {
                addProperty("key", "end_height")
                addProperty("value", endHeightM)
            })
            // Key order is fixed as loadId, end_height, recfile, then use_pgv, so a new key must
            // be placed with that order in mind.
            if (isPick) {
                addPickRecfileParameter()
            }
            if (usePgv) {
                add(JsonObject().apply {
                    addProperty("key", "use_pgv")
                    addProperty("value", true)
                })
            }
        }
    }

    /**
     * Both pick builders call this extension, so changing DEFAULT_PICK_RECFILE changes the recipe
     * path in instant picks and in pick orders alike.
     */
    private fun JsonArray.addPickRecfileParameter() {
        add(JsonObject().apply {
            addProperty("key", "recfile")
            addProperty("value", DEFAULT_PICK_RECFILE)
        })
    }

    // ------------------------------------------------------------------
    // 路径
    // ------------------------------------------------------------------

    /**
     * 由 [PathListModel] 展开出 VDA5050 `order` 的 `nodes`、`edges`（委托 [SeerPathSupport]）。
     */
    fun nodesAndEdgesFromPath(
        path: PathListModel,
        speedCapMps: Double,
        nodeIds: List<String>,
        edgeDefaultSpeedMps: Double,
        mapId: String,
        startThetaRad: Double,
        backwardTravel: Boolean
    ): Pair<JsonArray, JsonArray> =
        SeerPathSupport.nodesAndEdgesFromPath(
            path, speedCapMps, nodeIds, edgeDefaultSpeedMps, mapId, startThetaRad, backwardTravel
        )

    // ------------------------------------------------------------------
    // 路径导航 order
    // ------------------------------------------------------------------

    /**
     * 路径导航 `order`：信封、orderId/orderUpdateId 以及调度侧传入的展开后 [nodes]/[edges]。
     */
    fun buildMoveOrderBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        orderId: String,
        taskNo: Long,
        nodes: JsonArray,
        edges: JsonArray
    ): JsonObject {
        val body = JsonObject()
        body.putEnvelope(headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
        putOrderRootIds(body, orderId)
        // The nodes and edges arrays are attached as given by the caller, for example the pair
        // returned by nodesAndEdgesFromPath.
        body.add("nodes", nodes)
        body.add("edges", edges)
        return body
    }

    /**
     * PICK/DROP 单节点 `order`：`edges` 为空，节点内 `actions` 含一个 pick/drop 动作。
     */
    fun buildPickDropOrderBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        orderId: String,
        taskNo: Long,
        nodeId: String,
        isPick: Boolean,
        endHeightM: Double,
        loadId: String? = null,
        usePgv: Boolean = false
    ): JsonObject {
        // The flag picks only the action type string; a drop uses the same envelope, node layout
        // and blocking type as a pick.
        val actionType = if (isPick) "pick" else "drop"
        // PICK 且 [usePgv] 时 sequenceId 为 0，其余情况为 1。
        val sequenceId = if (isPick && usePgv) 0 else 1
        val body = JsonObject()
        body.putEnvelope(headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
        putOrderRootIds(body, orderId)

        // 参数体：可选 loadId、end_height；仅 PICK 时带 recfile，PICK 且 usePgv 时再带 use_pgv。
        val actionParameters = pickDropActionParameters(
            endHeightM = endHeightM,
            loadId = loadId,
            usePgv = isPick && usePgv,
            isPick = isPick
        )
        val actions = JsonArray().apply {
            add(JsonObject().apply {
                addProperty("actionType", actionType)
                addProperty("actionId", "action-$taskNo")
                addProperty("blockingType", "HARD")
                // actionDescription 目前恒为空串
                addProperty("actionDescription", if (isPick && usePgv) "" else "")
                add("actionParameters", actionParameters)
            })
        }
        body.add("nodes", JsonArray().apply {
            add(JsonObject().apply {
                // The order holds exactly one node, whose id is the target location, and its
                // sequenceId is the value chosen above (0 or 1).
                addProperty("nodeId", nodeId)
                addProperty("sequenceId", sequenceId)
                // The node is always marked released, so the order carries no unreleased part.
                addProperty("released", true)
                addProperty("nodeDescription", "")
                add("actions", actions)
            })
        })
        // An empty edges array is written rather than leaving the key out, because a single-node
        // order has no segment to travel.
        body.add("edges", JsonArray())
        return body
    }

    /** VDA5050 顶层信封：`headerId`、`timestamp`、`version`、`manufacturer`、`serialNumber`。 */
    private fun JsonObject.putEnvelope(
        headerId: Long,
        timestamp: String,
        manufacturer: String,
        version: String,
        serialNumber: String
    ) {
        // Callers pass all five values by position, and manufacturer and version are both strings,
        // so swapping those two arguments would silently swap the fields.
        addProperty("headerId", headerId)
        addProperty("timestamp", timestamp)
        addProperty("version", version)
        addProperty("manufacturer", manufacturer)
        addProperty("serialNumber", serialNumber)
    }

}
