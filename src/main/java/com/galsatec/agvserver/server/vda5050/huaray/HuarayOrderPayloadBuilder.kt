/*
 * Builds Gson JSON bodies shaped as VDA5050 order and instantActions messages for one vehicle.
 * Every public body builder first writes the shared envelope through putEnvelope. Order builders
 * then add ids through putOrderRootIds, followed by a nodes and edges pair. Path moves take two
 * calls: nodesAndEdgesFromPath turns a planned point list into interleaved nodes and edges, and
 * buildMoveOrderBody wraps that pair. Rotation, pick/drop and charging orders build their single
 * position directly. Node tolerances come from a NodeAllowedDeviation derived from the map scene,
 * which callers pass to every node builder. The object holds only constants, so calls share no
 * state.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.MapScene
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * 组装 Huaray VDA5050 order / instantActions JSON。
 */
object HuarayOrderPayloadBuilder {

    /**
     * Tolerance pair copied into allowedDeviationXY and allowedDeviationTheta of each
     * nodePosition. xyM is in metres and thetaRad is in radians.
     */
    data class NodeAllowedDeviation(
        val xyM: Double,
        val thetaRad: Double,
    )

    /** 默认取放货类型。 */
    private const val DEFAULT_LOAD_TYPE = "0"

    /** 节点偏差上限缺省（米 / 弧度）。 */
    private const val DEFAULT_ALLOWED_DEVIATION_XY = 0.09
    private const val DEFAULT_ALLOWED_DEVIATION_THETA = 0.09

    /**
     * Written as orientationType on every edge built in this object, including self-loop edges.
     */
    private const val EDGE_ORIENTATION_TYPE_TANGENTIAL = "TANGENTIAL"

    /**
     * Zero, negative or NaN scene values fail the `> 0.0` check and fall back to the default.
     * Example: maxXyMiss 0.0 with maxAngleMiss 5.0 degrees gives xyM 0.09 and thetaRad ≈ 0.0873.
     */
    fun allowedDeviationFromScene(scene: MapScene): NodeAllowedDeviation {
        val xy = scene.maxXyMiss.takeIf { it > 0.0 } ?: DEFAULT_ALLOWED_DEVIATION_XY
        // 场景中的角度偏差以度为单位
        val angleDeg = scene.maxAngleMiss.takeIf { it > 0.0 }
            ?: Math.toDegrees(DEFAULT_ALLOWED_DEVIATION_THETA)
        val thetaRad = Math.toRadians(angleDeg)
        return NodeAllowedDeviation(xyM = xy, thetaRad = thetaRad)
    }

    /**
     * A null robot, scenemodel() or info falls back to a freshly constructed MapScene. The result
     * then depends on that object's field values after the same positive-only checks.
     */
    fun allowedDeviationForRobot(robot: SmartAgv2403?): NodeAllowedDeviation {
        return allowedDeviationFromScene(robot?.scenemodel()?.info ?: MapScene())
    }

    /** 写入 orderId / orderUpdateId（顶层字段）。 */
    fun putOrderRootIds(order: JsonObject, orderId: String) {
        order.addProperty("orderId", orderId)
        // orderUpdateId is always 0, so each order built here is sent as an initial order rather
        // than an update to an earlier one.
        order.addProperty("orderUpdateId", 0)
    }

    /** 优先 mapId，其次 zoneSetId；均为空白时回退场景 id 字符串。 */
    fun mapIdFromState(mapId: String?, zoneSetId: String?, sceneId: Long): String =
        mapId?.takeIf { it.isNotBlank() }
            ?: zoneSetId?.takeIf { it.isNotBlank() }
            ?: sceneId.toString()

    /**
     * 与 mapId 同源，用于 Order.zoneSetId 与节点 mapId。
     */
    fun zoneSetIdFromState(mapId: String?, zoneSetId: String?, sceneId: Long): String =
        mapIdFromState(mapId, zoneSetId, sceneId)

    /**
     * Node sequenceIds are 0, 2, 4… and edge sequenceIds are 1, 3, 5…, interleaving them as
     * VDA5050 expects. Example: 3 points and 2 segments give nodes 0, 2, 4 and edges 1 (n0→n1) and
     * 3 (n1→n2). plan.nodeIds must hold an entry for every point and for index segments.size, or
     * the lookups below throw IndexOutOfBounds.
     */
    internal fun nodesAndEdgesFromPath(
        plan: HuaraySegmentMovePlanner.PathMovePlan,
        speedCapMps: Double,
        mapId: String,
        edgeDefaultSpeedMps: Double,
        startThetaRad: Double,
        allowedDeviation: NodeAllowedDeviation,
    ): Pair<JsonArray, JsonArray> {
        val nodes = JsonArray()
        val edges = JsonArray()
        // Backward travel sets every edge orientation to π, so the chassis faces opposite to its
        // direction of motion. Forward travel uses 0.
        val motionOrientationRad = if (plan.backwardTravel) Math.PI else 0.0

        plan.points.forEachIndexed { i, point ->
            val theta = if (i == 0) {
                startThetaRad
            } else {
                HuarayPathSupport.endNodeChassisThetaRad(
                    plan.points[i - 1],
                    point,
                    plan.backwardTravel,
                )
            }
            nodes.add(
                buildPathNode(
                    nodeId = plan.nodeIds[i],
                    sequenceId = i * 2,
                    point = point,
                    mapId = mapId,
                    thetaRad = theta,
                    actions = JsonArray(),
                    allowedDeviation = allowedDeviation,
                ),
            )
        }

        plan.segments.forEachIndexed { i, seg ->
            val fromId = plan.nodeIds[i]
            // Edge i joins node i to node i+1, so segment order must match point order.
            val toId = plan.nodeIds[i + 1]
            // The speed rule for combining the cap, the segment and the default lives in
            // HuarayPathSupport. Only its result is written here.
            val maxSpeed = HuarayPathSupport.edgeMaxSpeedMps(speedCapMps, seg, edgeDefaultSpeedMps)
            edges.add(
                JsonObject().apply {
                    // The edge id is built from both node ids. A path that revisits the same pair
                    // of nodes in the same direction produces duplicate edgeIds.
                    addProperty("edgeId", "$fromId-$toId")
                    addProperty("sequenceId", i * 2 + 1)
                    addProperty("released", true)
                    addProperty("startNodeId", fromId)
                    addProperty("endNodeId", toId)
                    addProperty("maxSpeed", maxSpeed)
                    addProperty("orientation", motionOrientationRad)
                    addProperty("orientationType", EDGE_ORIENTATION_TYPE_TANGENTIAL)
                    // Edges built here never allow rotation.
                    addProperty("rotationAllowed", false)
                },
            )
        }

        return nodes to edges
    }

    /** 移动 order：信封 + 顶层 zoneSetId + nodes/edges。 */
    fun buildMoveOrderBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        orderId: String,
        zoneSetId: String,
        nodes: JsonArray,
        edges: JsonArray,
    ): JsonObject {
        // Gson's add stores the given nodes and edges arrays by reference. Mutating them after
        // this call changes the returned body.
        return JsonObject().apply {
            putEnvelope(
                this,
                headerId,
                timestamp,
                envelopeManufacturer,
                protocolVersion,
                serialNumber,
            )
            putOrderRootIds(this, orderId)
            addProperty("zoneSetId", zoneSetId)
            add("nodes", nodes)
            add("edges", edges)
        }
    }

    /**
     * 原地旋转 order：同一节点的起/末两个节点 + 自环边，仅末节点携带 [nodeActionType] 动作及 angle 参数（[actionAngleRad]）。
     */
    fun buildHaveBoxRotateOrderBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        orderId: String,
        actionId: String,
        zoneSetId: String,
        nodeId: String,
        x: Double,
        y: Double,
        mapId: String,
        startThetaRad: Double,
        endThetaRad: Double,
        actionAngleRad: Double,
        allowedDeviation: NodeAllowedDeviation,
        edgeMaxSpeedMps: Double,
        nodeActionType: String,
        actionDescription: String,
    ): JsonObject {
        // The start and end nodes share nodeId and position and differ only in theta and
        // sequenceId (0 and 2). The self edge with sequenceId 1 sits between them.
        val startNode = buildPathNode(
            nodeId = nodeId,
            sequenceId = 0,
            x = x,
            y = y,
            mapId = mapId,
            thetaRad = startThetaRad,
            actions = JsonArray(),
            allowedDeviation = allowedDeviation,
        )
        // The action's angle parameter comes from actionAngleRad, not endThetaRad, so callers set
        // the node heading and the action angle independently.
        val endNode = buildPathNode(
            nodeId = nodeId,
            sequenceId = 2,
            x = x,
            y = y,
            mapId = mapId,
            thetaRad = endThetaRad,
            actions = JsonArray().apply {
                add(
                    JsonObject().apply {
                        addProperty("actionType", nodeActionType)
                        addProperty("actionId", actionId)
                        addProperty("actionDescription", actionDescription)
                        // A HARD blocking type is always used for this action, regardless of the
                        // caller's inputs.
                        addProperty("blockingType", "HARD")
                        add("actionParameters", singleAngleActionParameters(actionAngleRad))
                    },
                )
            },
            allowedDeviation = allowedDeviation,
        )
        val selfEdge = JsonObject().apply {
            addProperty("edgeId", "$nodeId-$nodeId")
            addProperty("sequenceId", 1)
            addProperty("released", true)
            addProperty("startNodeId", nodeId)
            addProperty("endNodeId", nodeId)
            addProperty("maxSpeed", edgeMaxSpeedMps)
            // Self-loop edges always use orientation 0.0, unlike path edges, which follow
            // backwardTravel.
            addProperty("orientation", 0.0)
            addProperty("orientationType", EDGE_ORIENTATION_TYPE_TANGENTIAL)
            addProperty("rotationAllowed", false)
        }
        return JsonObject().apply {
            putEnvelope(
                this,
                headerId,
                timestamp,
                envelopeManufacturer,
                protocolVersion,
                serialNumber,
            )
            putOrderRootIds(this, orderId)
            addProperty("zoneSetId", zoneSetId)
            add(
                "nodes",
                JsonArray().apply {
                    add(startNode)
                    add(endNode)
                },
            )
            add(
                "edges",
                JsonArray().apply {
                    add(selfEdge)
                },
            )
        }
    }

    /** 空载原地旋转 order：同一节点的起/末两个节点（均无动作）+ 自环边。 */
    fun buildEmptyRotateOrderBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        orderId: String,
        zoneSetId: String,
        nodeId: String,
        x: Double,
        y: Double,
        mapId: String,
        startThetaRad: Double,
        endThetaRad: Double,
        allowedDeviation: NodeAllowedDeviation,
        edgeMaxSpeedMps: Double,
    ): JsonObject {
        // Same node, edge and envelope layout as buildHaveBoxRotateOrderBody minus the end-node
        // action. A change to edge or node fields in one should be mirrored in the other.
        val startNode = buildPathNode(
            nodeId = nodeId,
            sequenceId = 0,
            x = x,
            y = y,
            mapId = mapId,
            thetaRad = startThetaRad,
            actions = JsonArray(),
            allowedDeviation = allowedDeviation,
        )
        val endNode = buildPathNode(
            nodeId = nodeId,
            sequenceId = 2,
            x = x,
            y = y,
            mapId = mapId,
            thetaRad = endThetaRad,
            actions = JsonArray(),
            allowedDeviation = allowedDeviation,
        )
        val selfEdge = JsonObject().apply {
            addProperty("edgeId", "$nodeId-$nodeId")
            addProperty("sequenceId", 1)
            addProperty("released", true)
            addProperty("startNodeId", nodeId)
            addProperty("endNodeId", nodeId)
            addProperty("maxSpeed", edgeMaxSpeedMps)
            addProperty("orientation", 0.0)
            addProperty("orientationType", EDGE_ORIENTATION_TYPE_TANGENTIAL)
            addProperty("rotationAllowed", false)
        }
        return JsonObject().apply {
            putEnvelope(
                this,
                headerId,
                timestamp,
                envelopeManufacturer,
                protocolVersion,
                serialNumber,
            )
            putOrderRootIds(this, orderId)
            addProperty("zoneSetId", zoneSetId)
            add(
                "nodes",
                JsonArray().apply {
                    add(startNode)
                    add(endNode)
                },
            )
            add(
                "edges",
                JsonArray().apply {
                    add(selfEdge)
                },
            )
        }
    }

    /**
     * Produces one key/value entry named angle whose value stays a JSON number.
     */
    private fun singleAngleActionParameters(angleRad: Double): JsonArray =
        JsonArray().apply { add(paramEntry("angle", angleRad)) }

    /**
     * 取货/卸货 order；loadId、loadType 放在 node.actions[0].actionParameters。
     */
    fun buildPickDropOrderBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        orderId: String,
        actionId: String,
        nodeId: String,
        point: PointModel,
        isPick: Boolean,
        loadId: String,
        mapId: String,
        thetaRad: Double,
        actionDescription: String,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject {
        // isPick chooses the action type between pick and drop; everything else in the node is
        // identical.
        val actionType = if (isPick) "pick" else "drop"
        // Single node with sequenceId 0 and an empty edges array. Unlike the move, rotate and
        // charging bodies, no top-level zoneSetId is written.
        val node = buildPathNode(
            nodeId = nodeId,
            sequenceId = 0,
            point = point,
            mapId = mapId,
            thetaRad = thetaRad,
            actions = JsonArray().apply {
                add(
                    JsonObject().apply {
                        addProperty("actionType", actionType)
                        addProperty("actionId", actionId)
                        addProperty("actionDescription", actionDescription)
                        addProperty("blockingType", "HARD")
                        // loadId is passed through unchanged, and loadType is always
                        // DEFAULT_LOAD_TYPE.
                        add("actionParameters", huarayPickDropActionParameters(loadId))
                    },
                )
            },
            allowedDeviation = allowedDeviation,
        )
        return JsonObject().apply {
            putEnvelope(
                this,
                headerId,
                timestamp,
                envelopeManufacturer,
                protocolVersion,
                serialNumber,
            )
            putOrderRootIds(this, orderId)
            add("nodes", JsonArray().apply { add(node) })
            add("edges", JsonArray())
        }
    }

    /** 充电/停充单节点 order（startCharging / stopCharging）。 */
    fun buildChargingOrderBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        orderId: String,
        actionId: String,
        zoneSetId: String,
        nodeId: String,
        point: PointModel,
        mapId: String,
        thetaRad: Double,
        startCharging: Boolean,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject {
        // Both the action type and the description are chosen from the same flag, so they always
        // agree.
        val actionType = if (startCharging) "startCharging" else "stopCharging"
        val actionDescription = if (startCharging) "开始充电" else "停止充电"
        // The charging node uses sequenceId 1 rather than 0, and its position omits
        // mapDescription. It therefore does not go through buildPathNode.
        val node = buildChargingNode(
            nodeId = nodeId,
            point = point,
            mapId = mapId,
            thetaRad = thetaRad,
            actions = JsonArray().apply {
                add(
                    JsonObject().apply {
                        addProperty("actionType", actionType)
                        addProperty("actionId", actionId)
                        addProperty("actionDescription", actionDescription)
                        // Charging actions carry no actionParameters field at all, not even an
                        // empty array.
                        addProperty("blockingType", "HARD")
                    },
                )
            },
            allowedDeviation = allowedDeviation,
        )
        return JsonObject().apply {
            putEnvelope(
                this,
                headerId,
                timestamp,
                envelopeManufacturer,
                protocolVersion,
                serialNumber,
            )
            putOrderRootIds(this, orderId)
            addProperty("zoneSetId", zoneSetId)
            add("nodes", JsonArray().apply { add(node) })
            add("edges", JsonArray())
        }
    }

    private fun buildChargingNode(
        nodeId: String,
        point: PointModel,
        mapId: String,
        thetaRad: Double,
        actions: JsonArray,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject =
        JsonObject().apply {
            addProperty("nodeId", nodeId)
            addProperty("sequenceId", 1)
            addProperty("released", true)
            add(
                "nodePosition",
                chargingNodePositionJson(point, mapId, thetaRad, allowedDeviation),
            )
            add("actions", actions)
        }

    /**
     * Same fields as nodePositionJson except mapDescription.
     */
    private fun chargingNodePositionJson(
        point: PointModel,
        mapId: String,
        thetaRad: Double,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject =
        JsonObject().apply {
            addProperty("x", point.x)
            addProperty("y", point.y)
            addProperty("theta", thetaRad)
            addProperty("allowedDeviationXY", allowedDeviation.xyM)
            addProperty("allowedDeviationTheta", allowedDeviation.thetaRad)
            addProperty("mapId", mapId)
        }

    /**
     * Unpacks a PointModel into x and y and delegates to the coordinate overload, so both produce
     * identical nodes.
     */
    private fun buildPathNode(
        nodeId: String,
        sequenceId: Int,
        point: PointModel,
        mapId: String,
        thetaRad: Double,
        actions: JsonArray,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject =
        buildPathNode(
            nodeId = nodeId,
            sequenceId = sequenceId,
            x = point.x,
            y = point.y,
            mapId = mapId,
            thetaRad = thetaRad,
            actions = actions,
            allowedDeviation = allowedDeviation,
        )

    private fun buildPathNode(
        nodeId: String,
        sequenceId: Int,
        x: Double,
        y: Double,
        mapId: String,
        thetaRad: Double,
        actions: JsonArray,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject =
        JsonObject().apply {
            addProperty("nodeId", nodeId)
            addProperty("sequenceId", sequenceId)
            // Every node built here is released.
            addProperty("released", true)
            add(
                "nodePosition",
                nodePositionJson(x, y, mapId, thetaRad, allowedDeviation),
            )
            add("actions", actions)
        }

    private fun nodePositionJson(
        point: PointModel,
        mapId: String,
        thetaRad: Double,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject =
        nodePositionJson(point.x, point.y, mapId, thetaRad, allowedDeviation)

    private fun nodePositionJson(
        x: Double,
        y: Double,
        mapId: String,
        thetaRad: Double,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject =
        JsonObject().apply {
            addProperty("x", x)
            addProperty("y", y)
            addProperty("theta", thetaRad)
            addProperty("allowedDeviationXY", allowedDeviation.xyM)
            addProperty("allowedDeviationTheta", allowedDeviation.thetaRad)
            addProperty("mapId", mapId)
            // mapDescription repeats mapId verbatim.
            addProperty("mapDescription", mapId)
        }

    private fun huarayPickDropActionParameters(loadId: String): JsonArray =
        JsonArray().apply {
            add(paramEntry("loadId", loadId))
            add(paramEntry("loadType", DEFAULT_LOAD_TYPE))
        }

    /**
     * Strings and numbers keep their JSON type. Any other value is written as its toString(), so
     * true becomes the string "true".
     */
    private fun paramEntry(key: String, value: Any): JsonObject =
        JsonObject().apply {
            addProperty("key", key)
            when (value) {
                is String -> addProperty("value", value)
                is Number -> addProperty("value", value)
                else -> addProperty("value", value.toString())
            }
        }

    /**
     * Envelope, orderUpdateId 0 and exactly one action, with no orderId. blockingType defaults to
     * HARD and actionParameters to a new empty array. A caller-supplied array is stored by
     * reference.
     */
    fun buildInstantActionsBody(
        headerId: Long,
        timestamp: String,
        envelopeManufacturer: String,
        protocolVersion: String,
        serialNumber: String,
        actionType: String,
        actionId: String,
        actionDescription: String,
        blockingType: String = "HARD",
        actionParameters: JsonArray = JsonArray(),
    ): JsonObject =
        JsonObject().apply {
            putEnvelope(
                this,
                headerId,
                timestamp,
                envelopeManufacturer,
                protocolVersion,
                serialNumber,
            )
            addProperty("orderUpdateId", 0)
            add(
                "actions",
                JsonArray().apply {
                    add(
                        JsonObject().apply {
                            addProperty("actionType", actionType)
                            addProperty("actionId", actionId)
                            addProperty("actionDescription", actionDescription)
                            addProperty("blockingType", blockingType)
                            add("actionParameters", actionParameters)
                        },
                    )
                },
            )
        }

    /**
     * Callers pass their envelopeManufacturer and protocolVersion here as manufacturer and
     * version, which become the JSON keys. Keys are added in this order, before any other field of
     * the body.
     */
    private fun putEnvelope(
        target: JsonObject,
        headerId: Long,
        timestamp: String,
        manufacturer: String,
        version: String,
        serialNumber: String,
    ) {
        target.addProperty("headerId", headerId)
        target.addProperty("timestamp", timestamp)
        target.addProperty("version", version)
        target.addProperty("manufacturer", manufacturer)
        target.addProperty("serialNumber", serialNumber)
    }
}
