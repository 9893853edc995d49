/*
 * Builds Gson JSON payloads in VDA5050 Order and InstantActions form for Hik robots: move orders
 * from a planned path, in-place rotation with or without a lift action, pick/drop, charging, and
 * single instant actions. A caller first gets a NodeAllowedDeviation from allowedDeviationForRobot
 * or allowedDeviationFromScene and a map id from mapIdFromState, then passes them to a builder.
 * Move orders take two calls: nodesAndEdgesFromPath makes the arrays and buildMoveOrderBody wraps
 * them; every other builder returns a finished body. Every body gets its header fields from
 * putEnvelope, and order bodies also get orderId and orderUpdateId 0 from putOrderRootIds. The
 * object holds only constants, so it keeps no state between calls.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.constant.AgvUnderRackAdjustMode
import com.galsatec.agvserver.server.domain.MapScene
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * 构造满足 VDA5050 Order 规范（含 zoneSetId / nodePosition.mapId / allowedDeviation）的海康下单载荷。
 */
object HikOrderPayloadBuilder {

    /** 默认误差（米）：默认 ±0.09m；若配置了 [MapScene.maxXyMiss] 则按米写入 allowedDeviationXY */
    private const val DEFAULT_ALLOWED_DEVIATION_XY = 0.09

    /** 默认误差（弧度）：默认 ±0.09rad；若配置了 [MapScene.maxAngleMiss] 则按度转弧度写入 allowedDeviationTheta */
    private const val DEFAULT_ALLOWED_DEVIATION_THETA = 0.09

    /** 取货/放货动作 [precision] 默认（米） */
    private const val DEFAULT_PICK_PRECISION = 0.02

    /** 取货/放货动作参数 `loadType` 固定值 */
    private const val DEFAULT_LOAD_TYPE = "0"

    /** 站点允许误差（米、弧度） */
    data class NodeAllowedDeviation(val xyM: Double, val thetaRad: Double)

    /** 由场景的 maxXyMiss(米)、maxAngleMiss(度) 得到允许误差；未配置（≤0）时用默认值 */
    fun allowedDeviationFromScene(scene: MapScene): NodeAllowedDeviation {
        /**
         * takeIf keeps the scene value only when it is greater than zero, so zero, negative and
         * NaN values fall back to 0.09 m; for example, maxXyMiss 0.05 stays 0.05 and maxXyMiss 0
         * becomes 0.09.
         */
        val xyM = scene.maxXyMiss.takeIf { it > 0.0 } ?: DEFAULT_ALLOWED_DEVIATION_XY
        /**
         * The scene value is in degrees, so the radian default is turned into degrees here and
         * back to radians below, and the default still comes out as 0.09 rad.
         */
        val angleDeg = scene.maxAngleMiss.takeIf { it > 0.0 } ?: Math.toDegrees(DEFAULT_ALLOWED_DEVIATION_THETA)
        /**
         * Only theta is converted; for example, maxAngleMiss 5 gives 5° ≈ 0.0873 rad, while xyM is
         * passed through in metres.
         */
        return NodeAllowedDeviation(xyM, Math.toRadians(angleDeg))
    }

    /** 取机器人所在场景的允许误差；拿不到场景时用空场景（即默认值） */
    fun allowedDeviationForRobot(robot: SmartAgv2403?): NodeAllowedDeviation =
        robot?.scenemodel()?.info?.let { allowedDeviationFromScene(it) }
            ?: allowedDeviationFromScene(MapScene())

    /**
     * [orderId] 写入 VDA5050 `orderId`；根字段 `orderUpdateId` 固定为 **0**。
     */
    fun putOrderRootIds(order: JsonObject, orderId: String) {
        // Every order body built here goes through this call, so each one carries orderUpdateId 0.
        order.addProperty("orderId", orderId)
        order.addProperty("orderUpdateId", 0)
    }

    /** 依次取非空白的 [mapId]、[zoneSetId]，否则用场景号作为下单用 `mapId` */
    fun mapIdFromState(mapId: String?, zoneSetId: String?, sceneId: Long): String {
        // Blank strings count as missing. For example, mapId "  " with zoneSetId "Z1" gives "Z1",
        // and both null with sceneId 7 gives "7".
        return when {
            !mapId.isNullOrBlank() -> mapId
            !zoneSetId.isNullOrBlank() -> zoneSetId
            else -> sceneId.toString()
        }
    }

    /** 与 [mapIdFromState] 一致，仅按字段语义调用 */
    fun zoneSetIdFromState(mapId: String?, zoneSetId: String?, sceneId: Long): String =
        mapIdFromState(mapId, zoneSetId, sceneId)

    /** 由路径节点与起点朝向 [startThetaRad] 构造 `nodes` / `edges`，**不含** `headerId` 等根字段 */
    fun nodesAndEdgesFromPath(
        plan: HikSegmentMovePlanner.PathMovePlan,
        speedCapMps: Double,
        mapId: String,
        edgeDefaultSpeedMps: Double,
        startThetaRad: Double,
        allowedDeviation: NodeAllowedDeviation,
        /** 雷达模式，用于生成节点与边的 `security` */
        radarMode: Int = 1,
    ): Pair<JsonArray, JsonArray> {
        // Nodes and edges are filled in separate loops, but their sequenceIds interleave: node i
        // gets 2i and edge i gets 2i+1, so three points give nodes 0, 2, 4 and edges 1, 3.
        val nodes = JsonArray()
        val edges = JsonArray()
        // One orientation serves every edge of the plan: π when the plan travels backward, 0
        // otherwise.
        val edgeOrientation = if (plan.backwardTravel) Math.PI else 0.0
        // The security object is built once and deep-copied into each node and edge, so no two
        // JSON elements in the tree share an instance.
        val security = HikSecuritySupport.securityObjectForRadarMode(radarMode)

        // plan.nodeIds is indexed by point position, so it must have at least one id per point.
        plan.points.forEachIndexed { i, p ->
            val thetaRad = if (i == 0) {
                // 起点用调用方给出的当前朝向
                startThetaRad
            } else {
                // 其余节点：朝向由 P[i-1]→P[i] 的来向决定
                val incoming = plan.points[i - 1]
                // For every node after the first, the heading comes from the segment P[i-1]→P[i],
                // and backwardTravel is passed along with it.
                HikPathSupport.endNodeChassisThetaRad(incoming, p, plan.backwardTravel)
            }
            // Path nodes get a fresh empty actions array each, so the move order holds no actions.
            val node = buildPathNode(
                nodeId = plan.nodeIds[i],
                sequenceId = i * 2,
                p = p,
                mapId = mapId,
                thetaRad = thetaRad,
                actions = JsonArray(),
                allowedDeviation = allowedDeviation,
                security = security,
            )
            nodes.add(node)
        }
        // Segment i joins nodeIds[i] and nodeIds[i+1], so nodeIds needs segments.size + 1 entries
        // or the index throws.
        plan.segments.forEachIndexed { i, segment ->
            val startId = plan.nodeIds[i]
            val endId = plan.nodeIds[i + 1]
            // The speed is worked out per edge from the cap, the segment and the default, so edges
            // of one plan can get different maxSpeed values.
            val perEdgeSpeed = HikPathSupport.edgeMaxSpeedMps(
                speedCapMps = speedCapMps,
                segment = segment,
                edgeDefaultSpeedMps = edgeDefaultSpeedMps,
            )
            val e = JsonObject().apply {
                // The edge id is built only from its endpoint ids, so two segments with the same
                // start and end ids get the same edgeId.
                addProperty("edgeId", "$startId-$endId")
                addProperty("sequenceId", i * 2 + 1)
                addProperty("released", true)
                addProperty("startNodeId", startId)
                addProperty("endNodeId", endId)
                addProperty("maxSpeed", perEdgeSpeed)
                addProperty("orientation", edgeOrientation)
                // Every edge forbids rotation, so heading changes are carried only by node theta
                // values.
                addProperty("rotationAllowed", false)
                add("security", security.deepCopy())
            }
            edges.add(e)
        }
        return nodes to edges
    }

    /**
     * 移动：`order` 根字段 + zoneSetId + nodes + edges。
     */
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
        // Gson JsonObject keeps insertion order, so the serialized keys follow this order: header,
        // order ids, zoneSetId, nodes, edges.
        return JsonObject().apply {
            putEnvelope(headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
            putOrderRootIds(this, orderId)
            addProperty("zoneSetId", zoneSetId)
            add("nodes", nodes)
            add("edges", edges)
        }
    }

    /**
     * 带货原地旋转：两个节点共用位置，以自环边相连；终点节点带 lift 动作，参数 `angle` 为 [actionAngleRad]（弧度）。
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
    ): JsonObject {
        // The start node carries no actions and no security. Its theta is the heading the robot
        // starts from.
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
        // A single HARD-blocking lift action carries the rotation angle as its only parameter, in
        // radians.
        val liftActions = JsonArray().apply {
            add(
                JsonObject().apply {
                    addProperty("actionType", "lift")
                    addProperty("actionId", actionId)
                    addProperty("actionDescription", "车体旋转")
                    addProperty("blockingType", "HARD")
                    add("actionParameters", singleAngleActionParameters(actionAngleRad))
                },
            )
        }
        // The end node reuses the same nodeId and position with sequenceId 2. The turn is
        // expressed as the step from startThetaRad to endThetaRad, and the lift action runs here.
        val endNode = buildPathNode(
            nodeId = nodeId,
            sequenceId = 2,
            x = x,
            y = y,
            mapId = mapId,
            thetaRad = endThetaRad,
            actions = liftActions,
            allowedDeviation = allowedDeviation,
        )
        // A self-loop edge with sequenceId 1 sits between the two nodes and gets fixed orientation
        // 0, whatever the path direction.
        val edge = JsonObject().apply {
            addProperty("edgeId", "$nodeId-$nodeId")
            addProperty("sequenceId", 1)
            addProperty("released", true)
            addProperty("startNodeId", nodeId)
            addProperty("endNodeId", nodeId)
            addProperty("maxSpeed", edgeMaxSpeedMps)
            addProperty("orientation", 0.0)
            addProperty("rotationAllowed", false)
        }
        // The body layout matches buildMoveOrderBody, but with exactly two nodes and one edge.
        return JsonObject().apply {
            putEnvelope(headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
            putOrderRootIds(this, orderId)
            addProperty("zoneSetId", zoneSetId)
            add("nodes", JsonArray().apply { add(startNode); add(endNode) })
            add("edges", JsonArray().apply { add(edge) })
        }
    }

    /** 单参 `angle`（弧度）的动作参数数组 */
    private fun singleAngleActionParameters(angleRad: Double): JsonArray {
        // This returns a one-entry key/value list. For example, 1.5708 gives [{key:"angle",
        // value:1.5708}] with a numeric value.
        return JsonArray().apply {
            add(paramEntry("angle", angleRad))
        }
    }

    /**
     * 空载原地旋转：两个节点共用同一 nodeId 与位置（[x]、[y]），以自环边相连，整单无任何 `action`；
     * 目标朝向由 `nodePosition.theta` 给出（起点 [startThetaRad]，终点 [endThetaRad]）。
     */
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
        // This builds the same node pair and self-loop as buildHaveBoxRotateOrderBody. The only
        // difference is that the end node gets an empty actions array instead of the lift action.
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
        // With no action on the end node, only the theta change from startThetaRad to endThetaRad
        // asks for the turn.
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
        // The edge is the same self-loop as in the loaded rotation: sequenceId 1, orientation 0,
        // no security.
        val edge = JsonObject().apply {
            addProperty("edgeId", "$nodeId-$nodeId")
            addProperty("sequenceId", 1)
            addProperty("released", true)
            addProperty("startNodeId", nodeId)
            addProperty("endNodeId", nodeId)
            addProperty("maxSpeed", edgeMaxSpeedMps)
            addProperty("orientation", 0.0)
            addProperty("rotationAllowed", false)
        }
        // The header, order ids and zoneSetId are written in the same order as in the other order
        // builders.
        return JsonObject().apply {
            putEnvelope(headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
            putOrderRootIds(this, orderId)
            addProperty("zoneSetId", zoneSetId)
            add("nodes", JsonArray().apply { add(startNode); add(endNode) })
            add("edges", JsonArray().apply { add(edge) })
        }
    }

    /**
     * 取货/放货：单节点带 pick/drop 动作（参数 loadId、`loadType` 固定 [DEFAULT_LOAD_TYPE]、precision），
     * 节点带 `actuator`；不写 zoneSetId，`edges` 为空数组。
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
        // The same action structure serves both load directions; only actionType switches between
        // "pick" and "drop".
        val actionType = if (isPick) "pick" else "drop"
        val actions = JsonArray().apply {
            add(
                JsonObject().apply {
                    addProperty("actionType", actionType)
                    addProperty("actionId", actionId)
                    addProperty("actionDescription", actionDescription)
                    addProperty("blockingType", "HARD")
                    add("actionParameters", hikPickDropActionParameters(loadId))
                },
            )
        }
        // The single node takes sequenceId 0. Its actuator comes from the point's
        // underRackAdjustMode, so each PointModel decides the tabSync used at that station.
        val node = buildPathNode(
            nodeId = nodeId,
            sequenceId = 0,
            p = point,
            mapId = mapId,
            thetaRad = thetaRad,
            actions = actions,
            allowedDeviation = allowedDeviation,
            actuator = actuatorObjectForUnderRackAdjust(point.underRackAdjustMode),
        )
        // This body has no zoneSetId key, and edges is written as an empty array rather than left
        // out.
        return JsonObject().apply {
            putEnvelope(headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
            putOrderRootIds(this, orderId)
            add("nodes", JsonArray().apply { add(node) })
            add("edges", JsonArray())
        }
    }

    /**
     * 取放货节点 `actuator`：`tabSync` 由 [mode] 固定映射，见 [hikTabSyncForUnderRackAdjust]；
     * `freeTab` 固定 **true**。
     */
    fun actuatorObjectForUnderRackAdjust(
        mode: AgvUnderRackAdjustMode,
    ): JsonObject {
        // The actuator always sets freeTab true; only tabSync depends on the mode.
        val tabSync = hikTabSyncForUnderRackAdjust(mode)
        return JsonObject().apply {
            addProperty("freeTab", true)
            addProperty("tabSync", tabSync)
        }
    }

    /**
     * 下单 [AgvUnderRackAdjustMode] → 海康 `actuator.tabSync`（`LIMITLESS` / `CAR_LITTLE_TURN_RESTRICT` / `NO_ROTATE` / `CAR_LIMITLESS_TURN_RESTRICT` / `CAR_RESTRICT_TURN_LIMITLESS` / `CAR_LITTLE_TURN_LIMITLESS`）。
     */
    private fun hikTabSyncForUnderRackAdjust(mode: AgvUnderRackAdjustMode): String = when (mode) {
        // This when has no else branch, so it must cover every value of the mode type. A new mode
        // needs a mapping here before the code compiles.
        AgvUnderRackAdjustMode.no_limit -> "LIMITLESS"
        AgvUnderRackAdjustMode.body_micro_tray_fixed -> "CAR_LITTLE_TURN_RESTRICT"
        AgvUnderRackAdjustMode.body_fixed_tray_fixed -> "NO_ROTATE"
        AgvUnderRackAdjustMode.body_rotate_tray_fixed -> "CAR_LIMITLESS_TURN_RESTRICT"
        AgvUnderRackAdjustMode.body_fixed_tray_rotate -> "CAR_RESTRICT_TURN_LIMITLESS"
        AgvUnderRackAdjustMode.body_micro_tray_rotate -> "CAR_LITTLE_TURN_LIMITLESS"
    }

    /**
     * 充电：单节点，`actions` 一条：**startCharging** / **stopCharging**。**`edges` 恒为空数组**。
     */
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
        // Both actionType and its description follow the same flag: true gives startCharging with
        // "开始充电", false gives stopCharging with "停止充电".
        val actionType = if (startCharging) "startCharging" else "stopCharging"
        val actionDescription = if (startCharging) "开始充电" else "停止充电"
        val actions = JsonArray().apply {
            add(
                JsonObject().apply {
                    addProperty("actionType", actionType)
                    addProperty("actionId", actionId)
                    addProperty("actionDescription", actionDescription)
                    addProperty("blockingType", "HARD")
                },
            )
        }
        // The charging node has its own builder, which writes no actuator, no security and no
        // mapDescription.
        val node = buildChargingNode(
            nodeId = nodeId,
            p = point,
            mapId = mapId,
            thetaRad = thetaRad,
            actions = actions,
            allowedDeviation = allowedDeviation,
        )
        // Unlike pick/drop, the charging body includes zoneSetId. Its edges array is still empty.
        return JsonObject().apply {
            putEnvelope(headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
            putOrderRootIds(this, orderId)
            addProperty("zoneSetId", zoneSetId)
            add("nodes", JsonArray().apply { add(node) })
            add("edges", JsonArray())
        }
    }

    /**
     * The charging node always gets sequenceId 1 and released true; the caller sets its position,
     * heading and actions.
     */
    private fun buildChargingNode(
        nodeId: String,
        p: PointModel,
        mapId: String,
        thetaRad: Double,
        actions: JsonArray,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject {
        return JsonObject().apply {
            addProperty("nodeId", nodeId)
            addProperty("sequenceId", 1)
            addProperty("released", true)
            add(
                "nodePosition",
                chargingNodePositionJson(
                    p = p,
                    mapId = mapId,
                    thetaRad = thetaRad,
                    allowedDeviation = allowedDeviation,
                ),
            )
            add("actions", actions)
        }
    }

    /**
     * 充电桩 map 位置：**不写 `mapDescription`**（与路径节点不同）。
     */
    private fun chargingNodePositionJson(
        p: PointModel,
        mapId: String,
        thetaRad: Double,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject {
        // Tolerances and theta are written just as for path nodes, so both node kinds read the
        // same NodeAllowedDeviation.
        return JsonObject().apply {
            addProperty("x", p.x)
            addProperty("y", p.y)
            addProperty("theta", thetaRad)
            addProperty("allowedDeviationXY", allowedDeviation.xyM)
            addProperty("allowedDeviationTheta", allowedDeviation.thetaRad)
            addProperty("mapId", mapId)
        }
    }

    /**
     * 一个符合 VDA5050 Node 的节点。
     * allowedDeviation 由调用方统一从场景 [MapScene] 的 maxXyMiss(米)、maxAngleMiss(度) 计算并传入。
     */
    private fun buildPathNode(
        nodeId: String,
        sequenceId: Int,
        p: PointModel,
        mapId: String,
        thetaRad: Double,
        actions: JsonArray,
        allowedDeviation: NodeAllowedDeviation,
        security: JsonObject? = null,
        actuator: JsonObject? = null,
    ): JsonObject = buildPathNode(
        nodeId,
        sequenceId,
        p.x,
        p.y,
        mapId,
        thetaRad,
        actions,
        allowedDeviation,
        security,
        actuator,
    )

    /**
     * Every path, rotation and pick/drop node is made here. actuator and security are optional:
     * when null, their keys are left out of the node.
     */
    private fun buildPathNode(
        nodeId: String,
        sequenceId: Int,
        x: Double,
        y: Double,
        mapId: String,
        thetaRad: Double,
        actions: JsonArray,
        allowedDeviation: NodeAllowedDeviation,
        security: JsonObject? = null,
        actuator: JsonObject? = null,
    ): JsonObject {
        return JsonObject().apply {
            addProperty("nodeId", nodeId)
            addProperty("sequenceId", sequenceId)
            addProperty("released", true)
            // The node position gets the same tolerance on every node of a body, because all
            // builders pass one NodeAllowedDeviation.
            add("nodePosition", nodePositionJson(x, y, mapId, thetaRad, allowedDeviation))
            add("actions", actions)
            // The actuator is deep-copied, so the node never shares an element with the object the
            // caller passed in.
            if (actuator != null) {
                add("actuator", actuator.deepCopy())
            }
            // The security object is copied per node. This is what lets nodesAndEdgesFromPath
            // reuse one object for every node.
            if (security != null) {
                add("security", security.deepCopy())
            }
        }
    }

    /** 节点位置；`mapDescription` 与 mapId 相同。 */
    private fun nodePositionJson(
        p: PointModel,
        mapId: String,
        thetaRad: Double,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject = nodePositionJson(p.x, p.y, mapId, thetaRad, allowedDeviation)

    private fun nodePositionJson(
        x: Double,
        y: Double,
        mapId: String,
        thetaRad: Double,
        allowedDeviation: NodeAllowedDeviation,
    ): JsonObject {
        // theta is written in radians as given; nothing here wraps it into a range.
        return JsonObject().apply {
            addProperty("x", x)
            addProperty("y", y)
            addProperty("theta", thetaRad)
            addProperty("allowedDeviationXY", allowedDeviation.xyM)
            addProperty("allowedDeviationTheta", allowedDeviation.thetaRad)
            addProperty("mapId", mapId)
            addProperty("mapDescription", mapId)
        }
    }

    /**
     * Only loadId varies between calls. loadType is always the string "0" and precision is always
     * the number 0.02.
     */
    private fun hikPickDropActionParameters(loadId: String): JsonArray {
        return JsonArray().apply {
            add(paramEntry("loadId", loadId))
            add(paramEntry("loadType", DEFAULT_LOAD_TYPE))
            add(paramEntry("precision", DEFAULT_PICK_PRECISION))
        }
    }

    /** VDA5050 动作参数：key/value（JSON 数组） */
    private fun paramEntry(key: String, value: Any): JsonObject {
        // The value type decides the JSON type. For example, "0" stays a string, 0.02 stays a
        // number, and any other value becomes its toString text.
        return JsonObject().apply {
            addProperty("key", key)
            when (value) {
                is String -> addProperty("value", value)
                is Number -> addProperty("value", value)
                else -> addProperty("value", value.toString())
            }
        }
    }

    /**
     * 构造 instantActions 载荷，`{headerId, timestamp, version, manufacturer, serialNumber, orderUpdateId, actions:[...]}`。
     * [actionParameters] 为 VDA5050 参数数组（如 `[{key,value}]`）；默认空数组。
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
    ): JsonObject {
        // actionParameters is added as given, with no deep copy as security gets. The Kotlin
        // default makes a new empty array on each call that omits it.
        val actions = JsonArray().apply {
            add(JsonObject().apply {
                addProperty("actionType", actionType)
                addProperty("actionId", actionId)
                addProperty("actionDescription", actionDescription)
                addProperty("blockingType", blockingType)
                add("actionParameters", actionParameters)
            })
        }
        // This body has no orderId or zoneSetId; it carries orderUpdateId 0, written directly.
        return JsonObject().apply {
            putEnvelope(headerId, timestamp, envelopeManufacturer, protocolVersion, serialNumber)
            addProperty("orderUpdateId", 0)
            add("actions", actions)
        }
    }

    /**
     * The header keys shared by every body built here. The version argument is stored under
     * "version" and manufacturer under "manufacturer".
     */
    private fun JsonObject.putEnvelope(
        headerId: Long,
        timestamp: String,
        manufacturer: String,
        version: String,
        serialNumber: String,
    ) {
        addProperty("headerId", headerId)
        addProperty("timestamp", timestamp)
        addProperty("version", version)
        addProperty("manufacturer", manufacturer)
        addProperty("serialNumber", serialNumber)
    }
}
