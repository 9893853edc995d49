/*
 * Routes RCS charge-control commands and the auto-charging lifecycle events to VDA5050 vehicles.
 * Start and stop commands go to a vendor-specific handler chosen from the robot's RobotInfo. Any
 * other vendor has start ignored and stop turned into a move to a configured staging point. Three
 * event hooks adjust auto-charging for VDA5050 robots: one decides how the fork is reset before
 * leaving the charger, one suppresses charge start for SEER robots, and one blocks ending the task
 * until the robot is stopped at its charge point. registerHooks must run before those events are
 * posted, or the default auto-charging path applies unchanged.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.autocharging.AutoChargingExecutor
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.event.BeforeAutoChargingEndTaskEvent
import com.galsatec.agvserver.server.rcs.event.BeforeAutoChargingResetLiftEvent
import com.galsatec.agvserver.server.rcs.event.BeforeAutoChargingStartEvent
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule75LiftBeforeParking
import com.galsatec.agvserver.server.vda5050.hik.HikChargeCommandHandler
import com.galsatec.agvserver.server.vda5050.huaray.HuarayChargeCommandHandler
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianChargeCommandHandler
import kotlin.math.abs

/**
 * VDA5050 charge control orchestration for RCS [ChargeControlCmd].
 */
object Vda5050ChargeControls {

    /**
     * Each hook is registered once per call, so calling this more than once may attach duplicate
     * handlers.
     */
    fun registerHooks() {
        EventBusService.hook(BeforeAutoChargingResetLiftEvent::class) { onBeforeResetLift(it) }
        EventBusService.hook(BeforeAutoChargingStartEvent::class) { onBeforeStart(it) }
        EventBusService.hook(BeforeAutoChargingEndTaskEvent::class) { onBeforeEndTask(it) }
    }

    /**
     * Option 1 starts charging and option 0 stops it; any other value is only logged. The serial
     * number is used only on the staging-move path.
     */
    fun handleChargeControlCmd(msg: RcsCmdMsg, cmd: ChargeControlCmd, serialNumber: String) {
        val robotId = msg.robotId
        val info = RobotInfoService.get(robotId)
        // When RobotInfo is missing, vendor is null, so a start falls to the ignore log and a stop
        // falls to dispatchUnchargeMoveOrder.
        val vendor = info?.let { Vda5050Env.envelopeVendor(it) }
        when (cmd.option) {
            // start charging
            1 -> when (vendor) {
                Vda5050Vendor.ZHIQIAN -> ZhiqianChargeCommandHandler.tryPublishStartCharging(
                    robotId, info ?: run { VDACommandService.log(robotId, "handleRcsCmd", "智千 startCharging：RobotInfo 缺失"); return }, cmd.taskNo,
                )
                Vda5050Vendor.HUARAY -> HuarayChargeCommandHandler.tryPublishStartCharging(
                    robotId, info ?: run { VDACommandService.log(robotId, "handleRcsCmd", "华睿 startCharging：RobotInfo 缺失"); return }, cmd.taskNo,
                )
                Vda5050Vendor.HIK -> HikChargeCommandHandler.tryPublishStartCharging(
                    robotId, info ?: run { VDACommandService.log(robotId, "handleRcsCmd", "海康 startCharging：RobotInfo 缺失"); return }, cmd.taskNo,
                )
                // SEER start is a no-op here, matching onBeforeStart, which sets
                // skipChargeControlStart for the same vendor.
                Vda5050Vendor.SEER -> VDACommandService.log(robotId, "handleRcsCmd", "VDA5050(仙工): ignore ChargeControlCmd.START (auto charge on pole)")
                else -> VDACommandService.log(robotId, "handleRcsCmd", "VDA5050: ignore ChargeControlCmd.START")
            }
            // stop charging
            0 -> when (vendor) {
                // Only ZHIQIAN, HUARAY and HIK have vendor stop handlers; every other vendor, or
                // an unknown one, is sent to the staging point instead.
                Vda5050Vendor.ZHIQIAN -> ZhiqianChargeCommandHandler.tryPublishStopCharging(
                    robotId, info ?: run { VDACommandService.log(robotId, "handleRcsCmd", "智千 stopCharging：RobotInfo 缺失"); return }, cmd.taskNo,
                )
                Vda5050Vendor.HUARAY -> HuarayChargeCommandHandler.tryPublishStopCharging(
                    robotId, info ?: run { VDACommandService.log(robotId, "handleRcsCmd", "华睿 stopCharging：RobotInfo 缺失"); return }, cmd.taskNo,
                )
                Vda5050Vendor.HIK -> HikChargeCommandHandler.tryPublishStopCharging(
                    robotId, info ?: run { VDACommandService.log(robotId, "handleRcsCmd", "海康 stopCharging：RobotInfo 缺失"); return }, cmd.taskNo,
                )
                else -> dispatchUnchargeMoveOrder(robotId, cmd.taskNo, serialNumber)
            }
            else -> VDACommandService.log(robotId, "handleRcsCmd", "VDA5050: unsupported ChargeControlCmd.Option=${cmd.option}")
        }
    }

    /**
     * Sets handled when it has taken over the lift step, either by a staging move or a published
     * lift order, and leaves it false when nothing was sent.
     */
    private fun onBeforeResetLift(e: BeforeAutoChargingResetLiftEvent) {
        if (!Vda5050Env.isVda5050Vehicle(e.robot.robotId)) return
        // Set before the task check, so non-charging tasks on VDA5050 robots also keep the lift
        // log deferred.
        e.deferLiftLog = true
        if (e.robot.currenttask().modelCode != TaskModelCode.charging.code) return
        val robot = e.robot
        val envInfo = RobotInfoService.get(robot.robotId)
        // HIK and HUARAY skip both the staging move and the lift-control order; the Rule75 lift
        // log is written at once and deferral is cleared.
        if (envInfo != null && (Vda5050Env.envelopeVendor(envInfo) == Vda5050Vendor.HIK || Vda5050Env.envelopeVendor(envInfo) == Vda5050Vendor.HUARAY)) {
            val rule75 = Rule75LiftBeforeParking.ruleOf(robot.info)
            AutoChargingExecutor.setLiftLog(robot, robot.taskid(), rule75.height, rule75.yaw)
            e.deferLiftLog = false
            e.handled = true
            VDACommandService.log(robot.robotId, "beforeResetLift", "VDA charging(海康): skip Rule75 reset-lift (pick/drop needs loadId; business lift-control unchanged)")
            return
        }
        val scene = robot.scenemodel()
        val curPoint = robot.pos()
        // Takes the charge point from the task destination and falls back to the current point.
        // For example, an unknown dstlocid uses the name of the point the robot stands on.
        val cpName = (scene.pointOf(robot.task().dstlocid) ?: curPoint)?.pointname?.trim().orEmpty()
        val targetBasePointName = cpName.takeIf { it.isNotBlank() }?.let { Vda5050Env.unchargeStagingPointNameForCp(it)?.trim() }.orEmpty()
        // Trimmed names are compared case-insensitively. The move is sent only while the robot is
        // not yet at the mapped staging point; once it reports that point, this branch is skipped
        // and the lift order below runs.
        if (curPoint != null && targetBasePointName.isNotBlank() && !(curPoint.pointname?.trim()?.equals(targetBasePointName, true) == true)) {
            val targetPoint = scene.pointMap.values.firstOrNull { it.pointname?.trim()?.equals(targetBasePointName, true) == true }
            if (targetPoint != null) {
                // Drives to the staging point's coordinates with heading 0.0 and consumes a new
                // command number.
                val unchargeCmd = ChasForwardCmd(targetPoint.x, targetPoint.y, 0.0, cmdno = robot.inccmdno())
                VDACommandService.log(robot.robotId, "beforeResetLift", "VDA charging: move to staging($targetBasePointName) before lift cmd=$unchargeCmd")
                robot.toSendRcsCmd(unchargeCmd)
                e.handled = true
            } else {
                VDACommandService.log(robot.robotId, "beforeResetLift", "VDA charging: staging point not found name=$targetBasePointName (skip staging-move)")
            }
        } else if (curPoint != null && targetBasePointName.isBlank()) {
            VDACommandService.log(robot.robotId, "beforeResetLift", "VDA charging: no staging mapping for cp='$cpName' (env VDA5050_UNCHARGE_STAGING_MAP), will lift on current point='${curPoint.pointname?.trim().orEmpty()}'")
        }
        // A staging move already sent defers the lift order to a later event.
        if (e.handled) return
        val rule75 = Rule75LiftBeforeParking.ruleOf(robot.info)
        // Without RobotInfo no serial number can be built, so the event returns with handled still
        // false.
        val currentRobotInfo = envInfo ?: run {
            VDACommandService.log(robot.robotId, "beforeResetLift", "RobotInfo 缺失，无法下发 VDA 收叉")
            return
        }
        val sn = VDACommandService.getVdaSerialNumber(currentRobotInfo)
        val inccmdno = robot.inccmdno()
        // The lift-control pick order uses the incremented command number as its taskNo. The lift
        // log is written only through the callback, once the order is published.
        val fire = VDACommandService.tryPublishLiftControlOrder(
            robotId = robot.robotId,
            robotInfo = currentRobotInfo,
            taskNo = inccmdno,
            serialNumber = sn,
            isPick = true,
            logContext = "charging/resetLift lift-control/pick",
            onPublished = {
                AutoChargingExecutor.setLiftLog(robot, robot.taskid(), rule75.height, rule75.yaw)
            },
        )
        // When the order is not published, handled stays false and the log expects a retry on a
        // later round.
        if (fire) {
            e.handled = true
            VDACommandService.log(robot.robotId, "beforeResetLift", "VDA charging: lift-control/pick published taskNo=$inccmdno")
        } else {
            VDACommandService.log(robot.robotId, "beforeResetLift", "VDA charging: lift-control/pick 未下发，等待下轮重试")
        }
    }

    /**
     * Only SEER robots get skipChargeControlStart; other VDA5050 vendors keep the normal start.
     */
    private fun onBeforeStart(e: BeforeAutoChargingStartEvent) {
        if (!Vda5050Env.isVda5050Vehicle(e.robot.robotId)) return
        if (Vda5050Env.isSeerVendorRobot(e.robot.robotId)) {
            e.skipChargeControlStart = true
        }
    }

    /**
     * Blocks task end unless the last VDA node matches the charge point and the robot is nearly
     * still. A missing robot state or charge point lets the task end.
     */
    private fun onBeforeEndTask(e: BeforeAutoChargingEndTaskEvent) {
        if (!Vda5050Env.isVda5050Vehicle(e.robot.robotId)) return
        val robot = e.robot
        val state = robot.robotstate ?: return
        val scene = robot.scenemodel()
        val t = robot.task()
        val cpPoint = scene.pointOf(t.dstlocid) ?: run {
            VDACommandService.log(robot.robotId, "beforeEndTask", "VDA charging end gate: cpPoint not found dstlocid=${t.dstlocid}, allow end anyway")
            return
        }
        val lastNodeId = state.vdaLastNodeId?.trim().orEmpty()
        val expectedCpPointName = cpPoint.pointname?.trim().orEmpty()
        // The node id form is name-pointId, for example "CP01-17" for point name CP01 with id 17.
        val expectedCpNodeId = if (expectedCpPointName.isNotBlank()) "$expectedCpPointName-${cpPoint.pointId}" else ""
        // A blank last node or a blank point name passes. Otherwise the last node must equal the
        // bare name or the name-id form, ignoring case.
        val okLastNode = lastNodeId.isBlank() || expectedCpPointName.isBlank() || lastNodeId.equals(expectedCpPointName, true) || (expectedCpNodeId.isNotBlank() && lastNodeId.equals(expectedCpNodeId, true))
        // Linear speed must be at most 0.02 and absolute angular speed at most 1.0. A linear speed
        // of 0.05, or an angular speed of -1.5, blocks the end.
        val okNotDriving = (state.linearSpeed <= 0.02 && abs(state.angularSpeed) <= 1.0)
        if (!okLastNode || !okNotDriving) {
            VDACommandService.log(robot.robotId, "beforeEndTask", "VDA charging end gate skip: lastNodeId=$lastNodeId expected=$expectedCpPointName/$expectedCpNodeId okLastNode=$okLastNode okNotDriving=$okNotDriving")
            e.blocked = true
        }
    }

    /**
     * Each failed lookup (robot, scene, charge point name, staging mapping or staging point) logs
     * and returns without sending anything.
     */
    private fun dispatchUnchargeMoveOrder(robotId: Long, taskNo: Long, serialNumber: String) {
        val robot = RobotLsmService.get(robotId) ?: return
        val scene = robot.scenemodel() ?: return
        val curPoint = robot.pos()
        val curTask = robot.currenttask()
        // Uses the task destination only for a charging task with a positive dstlocid; otherwise
        // it uses the current position.
        val isChargingTask = curTask.modelCode == TaskModelCode.charging.code && curTask.dstlocid > 0L
        val cpPoint = if (isChargingTask) scene.pointOf(curTask.dstlocid) else curPoint
        val cpPointName = cpPoint?.pointname?.trim().orEmpty()
        if (cpPointName.isBlank()) {
            VDACommandService.log(robotId, "convertAndSendUnchargeMoveOrder", "未下发：无法获取充电点点名（dstlocid/pos.pointname 为空）taskNo=$taskNo")
            return
        }
        val targetPointName = Vda5050Env.unchargeStagingPointNameForCp(cpPointName)
        if (targetPointName.isNullOrBlank()) {
            VDACommandService.log(robotId, "convertAndSendUnchargeMoveOrder", "未下发：未配置充电暂存点映射 VDA5050_UNCHARGE_STAGING_MAP（需要 $cpPointName=LMxx-$cpPointName）taskNo=$taskNo")
            return
        }
        val targetPoint = scene.pointMap.values.firstOrNull { it.pointname?.trim()?.equals(targetPointName, true) == true }
        if (targetPoint == null) {
            VDACommandService.log(robotId, "convertAndSendUnchargeMoveOrder", "未下发：未找到暂存点 $targetPointName（请在地图点表配置）taskNo=$taskNo")
            return
        }
        // Sends a single-point move with heading 0.0, carrying the RCS taskNo and the caller's
        // serial number.
        VDACommandService.publishSinglePointMoveOrder(robotId, taskNo, targetPoint.x, targetPoint.y, 0.0, serialNumber)
    }
}
