/*
 * Starts or stops charging on HIK robots by publishing a VDA5050 `order` on the order topic. The
 * public entries resolve a charging point and its node id, then run the publish inside
 * HikMotionPublishGate.ensureReadyForMotion and report its result through an AtomicBoolean. The
 * gate is marked with the order id before the MQTT write and cleared again if the write fails or
 * throws. buildChargePreviewOrNull builds the same payload with a caller-supplied header id.
 */
package com.galsatec.agvserver.server.vda5050.hik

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
 * 充电：通过下发 `order` 开始/停止充电。
 */
object HikChargeCommandHandler {

    private val topicPrefix = Vda5050Env.mqttTopicPrefix()
    private val topicOrderSuffix = Vda5050Env.mqttTopicOrderSuffix()

    /**
     * Returns true only if the order was published during this call.
     */
    fun tryPublishStartCharging(robotId: Long, robotInfo: RobotInfo, taskNo: Long): Boolean =
        publishChargingOrder(robotId, robotInfo, taskNo, startCharging = true)

    fun tryPublishStopCharging(robotId: Long, robotInfo: RobotInfo, taskNo: Long): Boolean =
        publishChargingOrder(robotId, robotInfo, taskNo, startCharging = false)

    /** 预览：与 [publishChargingOrder] 同构，不下发 MQTT。 */
    fun buildChargePreviewOrNull(
        robotId: Long,
        cmd: ChargeControlCmd,
        headerId: Long
    ): Pair<String, String>? {
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return null
        val robotInfo = RobotInfoService.get(robotId) ?: return null
        if (Vda5050Env.envelopeVendor(robotInfo) != Vda5050Vendor.HIK) return null
        // The preview also needs a RobotLsm entry and a resolvable charging point; otherwise it
        // returns null.
        val robot = RobotLsmService.get(robotId) ?: return null
        val (point, nodeId) = resolveChargingPoint(robot) ?: return null
        val serial = VDACommandService.getVdaSerialNumber(robotInfo)
        // A missing scene model, info or sceneId gives scene id 0.
        val lockMapId = robot.scenemodel()?.info?.sceneId?.toLong() ?: 0L
        // Option 1 builds a start order; any other value, such as 0 or 2, builds a stop order.
        val startCharging = cmd.option == 1
        return HikChargeOrderService.buildChargingOrderPayload(
            robotInfo = robotInfo,
            taskNo = cmd.taskNo,
            serialNumber = serial,
            headerId = headerId,
            nodeId = nodeId,
            point = point,
            startCharging = startCharging,
            topicPrefix = topicPrefix,
            topicOrderSuffix = topicOrderSuffix,
            sceneId = lockMapId
        )
    }

    private fun publishChargingOrder(
        robotId: Long,
        robotInfo: RobotInfo,
        taskNo: Long,
        startCharging: Boolean
    ): Boolean {
        val actionLabel = if (startCharging) "startCharging" else "stopCharging"
        // The order id uses the same task-number helper as move orders.
        val orderId = HikMoveOrderService.orderIdForTaskNo(taskNo)
        if (!VDAConnectionService.isConnected()) {
            VDACommandService.log(
                robotId,
                "HikCharge",
                "MQTT 没连上，$actionLabel 先不下发"
            )
            return false
        }
        val robot = RobotLsmService.get(robotId) ?: run {
            VDACommandService.log(robotId, "HikCharge", "未找到 RobotLsm robotId=$robotId")
            return false
        }
        val (point, nodeId) = resolveChargingPoint(robot) ?: run {
            VDACommandService.log(
                robotId,
                "HikCharge",
                "未下发：无法解析充电点（charging 任务 dstlocid 或当前 pos）"
            )
            return false
        }
        // If ensureReadyForMotion defers the block instead of running it during this call,
        // published is still false when read, and the method returns false.
        val published = AtomicBoolean(false)
        HikMotionPublishGate.ensureReadyForMotion(
            robotId,
            taskNo,
            "$actionLabel orderId=$orderId"
        ) {
            published.set(
                doPublishChargingOrder(
                    robotId,
                    robotInfo,
                    taskNo,
                    startCharging,
                    point,
                    nodeId,
                    orderId,
                    actionLabel
                )
            )
        }
        return published.get()
    }

    private fun doPublishChargingOrder(
        robotId: Long,
        robotInfo: RobotInfo,
        taskNo: Long,
        startCharging: Boolean,
        point: PointModel,
        nodeId: String,
        orderId: String,
        actionLabel: String
    ): Boolean {
        // The scene id is read again at publish time rather than passed in from the caller.
        val lockMapId = RobotLsmService.get(robotId)?.scenemodel()?.info?.sceneId?.toLong() ?: 0L
        val serial = VDACommandService.getVdaSerialNumber(robotInfo)
        return try {
            // The header id is drawn inside the try, so a failure while building the payload is
            // also caught below.
            val (topic, json) = HikChargeOrderService.buildChargingOrderPayload(
                robotInfo = robotInfo,
                taskNo = taskNo,
                serialNumber = serial,
                headerId = VDACommandService.nextHeaderId(robotInfo, serial, topicOrderSuffix),
                nodeId = nodeId,
                point = point,
                startCharging = startCharging,
                topicPrefix = topicPrefix,
                topicOrderSuffix = topicOrderSuffix,
                sceneId = lockMapId
            )
            // The gate is marked before the write. If the write reports failure, the next branch
            // undoes the mark with clearPending.
            HikMotionPublishGate.markOrderPublished(robotId, orderId)
            val ok = VDACommandService.publishVdaCommandJson(
                robotId,
                topic,
                json,
                failureLogContext = "$actionLabel orderId=$orderId"
            )
            if (!ok) {
                HikMotionPublishGate.clearPending(robotId, "$actionLabel MQTT 写入失败 $orderId")
            }
            ok
        } catch (e: Exception) {
            // Any exception from building or publishing clears the gate, is logged and becomes
            // false instead of propagating.
            HikMotionPublishGate.clearPending(robotId, "$actionLabel 异常")
            VDACommandService.log(robotId, "HikCharge", "$actionLabel 异常：${e.message}")
            false
        }
    }

    /** 充电任务取其目标点，否则取当前位置；返回点及其节点 ID。 */
    internal fun resolveChargingPoint(robot: SmartAgv2403): Pair<PointModel, String>? {
        val model = robot.scenemodel() ?: return null
        val current = robot.currenttask()
        // A charging task with dstlocid > 0 uses that target point; otherwise the current position
        // is used. A charging task with dstlocid 0 therefore uses robot.pos(). A positive dstlocid
        // that pointOf cannot find gives null, with no fallback to the position.
        val point = if (current.modelCode == TaskModelCode.charging.code && current.dstlocid > 0L)
            model.pointOf(current.dstlocid)
        else
            robot.pos()
        val cp = point ?: return null
        // A point without a node id yields null, so the caller logs and publishes nothing.
        val nodeId = HikPathSupport.nodeIdForPointOrNull(cp) ?: return null
        return cp to nodeId
    }
}
