/*
 * Publishes start- or stop-charging orders to HUARAY vehicles, targeting the node of a charging
 * point, and builds the same order for previews. publishChargingOrder checks the MQTT connection
 * and resolves the point and node id from the robot's live scene model. It then gives the actual
 * publish to HuarayMotionPublishGate.ensureReadyForMotion as a callback. doPublishChargingOrder
 * marks the order as published in the gate before sending, and clears the gate's pending state
 * when the write fails or anything throws. Point resolution prefers a charging task's destination
 * over the robot's current position.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 开始/停止充电：向 HUARAY 厂商车下发充电点节点的 order。
 */
object HuarayChargeCommandHandler {
    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()

    fun tryPublishStartCharging(robotId: Long, robotInfo: RobotInfo, taskNo: Long): Boolean {
        return publishChargingOrder(robotId, robotInfo, taskNo, startCharging = true)
    }

    fun tryPublishStopCharging(robotId: Long, robotInfo: RobotInfo, taskNo: Long): Boolean {
        return publishChargingOrder(robotId, robotInfo, taskNo, startCharging = false)
    }

    /**
     * Runs the same vendor checks as a live publish but uses the caller's headerId, so no header
     * id is drawn.
     */
    fun buildChargePreviewOrNull(robotId: Long, cmd: ChargeControlCmd, headerId: Long): Pair<String, String>? {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) {
            return null
        }
        val robot = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robot) != Vda5050Vendor.HUARAY) {
            return null
        }
        val agv = RobotLsmService.get(robotId) ?: return null
        // Null whenever resolveChargingPoint finds neither a usable point nor a node id for it.
        val (point, nodeId) = resolveChargingPoint(agv) ?: return null
        val serialNumber = VDACommandService.getVdaSerialNumber(robot)
        // A robot without a scene model is built with scene id 0.
        val mapInstanceId = agv.scenemodel()?.info?.sceneId ?: 0L
        // Only option 1 starts charging; every other value builds a stop order.
        val startCharging = cmd.option == 1
        return HuarayChargeOrderService.buildChargingOrderPayload(
            robotInfo = robot,
            taskNo = cmd.taskNo,
            serialNumber = serialNumber,
            headerId = headerId,
            nodeId = nodeId,
            point = point,
            startCharging = startCharging,
            topicPrefix = topicPrefix,
            topicOrderSuffix = topicOrderSuffix,
            sceneId = mapInstanceId,
        )
    }

    private fun publishChargingOrder(
        robotId: Long,
        robot: RobotInfo,
        taskNo: Long,
        startCharging: Boolean,
    ): Boolean {
        val actionLabel = if (startCharging) "startCharging" else "stopCharging"
        // The order id derives from the task number and is what the gate is told was published.
        val orderId = HuarayMoveOrderService.orderIdForTaskNo(taskNo)
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(robotId, "HuarayCharge", "MQTT 没连上，$actionLabel 先不下发")
            return false
        }
        val agv = RobotLsmService.get(robotId) ?: run {
            VDACommandService.log(robotId, "HuarayCharge", "未找到 RobotLsm robotId=$robotId")
            return false
        }
        // Resolution happens before the gate, so an unresolvable point returns false without
        // touching gate state.
        val (point, nodeId) = resolveChargingPoint(agv) ?: run {
            VDACommandService.log(robotId, "HuarayCharge", "未下发：无法解析充电点（charging 任务 dstlocid 或当前 pos）")
            return false
        }
        // The holder lets the callback report its result; the method returns whatever was stored
        // when ensureReadyForMotion returns, so a callback deferred past that point yields false
        // even if it publishes later.
        val published = AtomicBoolean(false)
        HuarayMotionPublishGate.ensureReadyForMotion(robotId, taskNo, "$actionLabel orderId=$orderId") {
            published.set(
                doPublishChargingOrder(
                    robotId = robotId,
                    robot = robot,
                    taskNo = taskNo,
                    startCharging = startCharging,
                    point = point,
                    nodeId = nodeId,
                    orderId = orderId,
                    actionLabel = actionLabel,
                ),
            )
        }
        return published.get()
    }

    private fun doPublishChargingOrder(
        robotId: Long,
        robot: RobotInfo,
        taskNo: Long,
        startCharging: Boolean,
        point: PointModel,
        nodeId: String,
        orderId: String,
        actionLabel: String,
    ): Boolean {
        // The robot is looked up again here rather than passed in; if it is gone, the scene id
        // falls back to 0 instead of aborting.
        val agv = RobotLsmService.get(robotId)
        val mapInstanceId = agv?.scenemodel()?.info?.sceneId ?: 0L
        val serialNumber = VDACommandService.getVdaSerialNumber(robot)
        return try {
            // nextHeaderId is evaluated as an argument before the payload is built, so an
            // exception from building still consumes a header id.
            val (topic, json) = HuarayChargeOrderService.buildChargingOrderPayload(
                robotInfo = robot,
                taskNo = taskNo,
                serialNumber = serialNumber,
                headerId = VDACommandService.nextHeaderId(robot, serialNumber, topicOrderSuffix),
                nodeId = nodeId,
                point = point,
                startCharging = startCharging,
                topicPrefix = topicPrefix,
                topicOrderSuffix = topicOrderSuffix,
                sceneId = mapInstanceId,
            )
            // The order is marked published before the MQTT write, which is why a failed write
            // must clear the pending state below.
            HuarayMotionPublishGate.markOrderPublished(robotId, orderId)
            val ok = VDACommandService.publishVdaCommandJson(robotId, topic, json, "$actionLabel orderId=$orderId")
            if (!ok) {
                HuarayMotionPublishGate.clearPending(robotId, "$actionLabel MQTT 写入失败 $orderId")
            }
            ok
        } catch (e: Exception) {
            // Any exception from building, marking or publishing clears the pending state and
            // becomes false, so it never propagates out of the gate callback.
            HuarayMotionPublishGate.clearPending(robotId, "$actionLabel 异常")
            VDACommandService.log(robotId, "HuarayCharge", "$actionLabel 异常：${e.message}")
            false
        }
    }

    /**
     * Returns null when the robot has no scene model, when the chosen point is missing or when the
     * point has no node id.
     */
    internal fun resolveChargingPoint(robot: SmartAgv2403): Pair<PointModel, String>? {
        val model = robot.scenemodel() ?: return null
        val task = robot.currenttask()
        val point = when {
            // With a charging task whose dstlocid is, say, 42, point 42 of the scene model is
            // used; a dstlocid of 0 falls to the current position instead. A missing point 42
            // gives null rather than falling back.
            task.modelCode == TaskModelCode.charging.code && task.dstlocid > 0L ->
                model.pointOf(task.dstlocid)

            else -> robot.pos()
        } ?: return null
        val nodeId = HuarayPathSupport.nodeIdForPointOrNull(point) ?: return null
        return point to nodeId
    }
}
