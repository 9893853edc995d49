/*
 * Handles a soft stop on a VDA5050 vehicle by vendor, and for three vendors tries to move the
 * robot to a sensible nearby map point rather than only pausing it. onSoftStop picks the path: for
 * hik and seer the relocation is passed as the block given to that vendor's cancelThen, zhiqian
 * relocates at once with no cancel, and any other vendor gets a start-pause request. All three
 * relocate helpers share nearestMapPointOrNull. It reads the robot's live pose and scene, walks
 * the line toward the next passing point or destination through findProperStopPoint, and falls
 * back to geometric lookups. A target within the on-path tolerance counts as already reached, and
 * no motion is sent for it.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.hik.HikMoveCommandHandler
import com.galsatec.agvserver.server.vda5050.hik.HikStaleUplinkOrderGate
import com.galsatec.agvserver.server.vda5050.seer.SeerMotionPublishGate
import com.galsatec.agvserver.server.vda5050.seer.SeerStaleUplinkOrderGate
import com.galsatec.agvserver.server.vda5050.zhiqian.ZhiqianMoveCommandHandler

/**
 * 急停钩子：记录并按车型分发。
 *
 * - `hik`：cancelOrder → move 去最近合理停点
 * - `seer`：cancelOrder → translate 去最近地图点
 * - `zhiqian`：不发 startPause，直接 move 去最近合理停点
 * - 其余车型：`requestVdaStartPause`。
 */
object Vda5050SoftStopRelocateCoordinator {

    /**
     * Reason string given to both the hik and seer cancel gates.
     */
    const val CANCEL_REASON = "softstop→cancelOrder→relocate"

    fun onSoftStop(robotId: Long, taskNo: Long) {
        // Non-VDA5050 robots are ignored; the vendor checks below are tried in order, so the first
        // matching branch wins.
        if (!Vda5050Env.isVda5050Vehicle(robotId)) return
        if (Vda5050Env.isHikVendorRobot(robotId)) {
            VDACommandService.log(robotId, "SoftStopRelocate", "急停→cancelOrder→合理停点 move")
            // The relocation runs as the block handed to cancelThen, so the gate decides when the
            // move is published relative to the cancel.
            HikStaleUplinkOrderGate.cancelThen(robotId, CANCEL_REASON) {
                relocateHik(robotId)
            }
        } else if (Vda5050Env.isSeerVendorRobot(robotId)) {
            VDACommandService.log(robotId, "SoftStopRelocate", "急停→cancelOrder→合理停点 translate")
            SeerStaleUplinkOrderGate.cancelThen(robotId, CANCEL_REASON) {
                relocateSeer(robotId)
            }
        } else if (Vda5050Env.isZhiqianVendorRobot(robotId)) {
            VDACommandService.log(
                robotId,
                "SoftStopRelocate",
                "急停不发 startPause→合理停点 move"
            )
            // No cancel is issued on this path; relocation starts inside this call.
            relocateZhiqian(robotId)
        } else {
            // Only this fallback uses the taskNo argument; the relocate paths ignore it.
            VDACommandService.requestVdaStartPause(robotId, taskNo)
        }
    }

    private fun relocateHik(robotId: Long) {
        // On null the method returns quietly, since nearestMapPointOrNull has already logged the
        // reason.
        val target = nearestMapPointOrNull(robotId) ?: return
        if (target.alreadyOnPoint) {
            VDACommandService.log(
                robotId,
                "SoftStopRelocate",
                "海康已在停点 (${target.x},${target.y}) dist=${target.dist} via=${target.via}，cancel 后不发 move"
            )
            return
        }
        val info = RobotInfoService.get(robotId) ?: return
        val vdaSn = VDACommandService.getVdaSerialNumber(info)
        // The move carries its own bypass order id and taskNo 0, not the robot's command counter.
        val orderId = Vda5050BypassIds.nextBypassOrderId(robotId, "softstop-relocate")
        val speed = Vda5050Env.requirePositiveDouble("VDA5050_EDGE_DEFAULT_SPEED_MPS", "1.0")
        VDACommandService.log(
            robotId,
            "SoftStopRelocate",
            "海康 cancel 完成→move (${target.x},${target.y}) node=${target.nodeId} dist=${target.dist} via=${target.via} orderId=$orderId"
        )
        HikMoveCommandHandler.publishMoveOrder(
            robotId = robotId,
            taskNo = 0L,
            dstX = target.x,
            dstY = target.y,
            speedCapMps = speed,
            serialNumber = vdaSn,
            orderIdOverride = orderId
        )
    }

    /**
     * 智前急停：不发 startPause，直接 `move` 去附近合理停点。
     */
    private fun relocateZhiqian(robotId: Long) {
        val target = nearestMapPointOrNull(robotId) ?: return
        if (target.alreadyOnPoint) {
            VDACommandService.log(
                robotId,
                "SoftStopRelocate",
                "智前已在停点 (${target.x},${target.y}) dist=${target.dist} via=${target.via}，不发 startPause/move"
            )
            return
        }
        val info = RobotInfoService.get(robotId) ?: return
        val vdaSn = VDACommandService.getVdaSerialNumber(info)
        // Unlike the hik path, the task number here comes from inccmdno on the robot, the same
        // call Vda5050TaskNo uses for per-robot numbers, so each relocation takes one value from
        // that counter.
        val robot = RobotLsmService.get(robotId) ?: return
        val taskNo = robot.inccmdno()
        val speed = Vda5050Env.requirePositiveDouble("VDA5050_EDGE_DEFAULT_SPEED_MPS", "1.0")
        VDACommandService.log(
            robotId,
            "SoftStopRelocate",
            "智前急停→move (${target.x},${target.y}) node=${target.nodeId} dist=${target.dist} via=${target.via} taskNo=$taskNo"
        )
        ZhiqianMoveCommandHandler.publishMoveOrder(
            robotId = robotId,
            taskNo = taskNo,
            dstX = target.x,
            dstY = target.y,
            speedCapMps = speed,
            serialNumber = vdaSn
        )
    }

    /** cancelOrder 后再 translate 去「合理停点」。 */
    private fun relocateSeer(robotId: Long) {
        val target = nearestMapPointOrNull(robotId) ?: return
        if (target.alreadyOnPoint) {
            VDACommandService.log(
                robotId,
                "SoftStopRelocate",
                "仙工已在停点 (${target.x},${target.y}) dist=${target.dist} via=${target.via}，cancel 后不发 translate"
            )
            return
        }
        VDACommandService.log(
            robotId,
            "SoftStopRelocate",
            "仙工 cancel 完成→translate (${target.x},${target.y}) node=${target.nodeId} dist=${target.dist} via=${target.via}"
        )
        // The translate is sent from inside the block given to ensureReadyForMotion; target.nodeId
        // may be null when the map point has no name.
        val actionId = Vda5050BypassIds.nextBypassActionId(robotId, "softstop-translate")
        SeerMotionPublishGate.ensureReadyForMotion(
            robotId = robotId,
            taskNo = 0L,
            reason = "softstop-relocate-translate"
        ) {
            VDACommandService.sendResumeTranslateInstant(
                robotId,
                target.x,
                target.y,
                target.nodeId,
                "softstopTranslate",
                actionId
            )
        }
    }

    /**
     * Result of the stop-point search: target coordinates, optional node name, straight-line
     * distance from the robot's current pose, and which search produced it.
     */
    private data class NearestTarget(
        val x: Double,
        val y: Double,
        val nodeId: String?,
        val dist: Double,
        /** dist ≤ [Vda5050Env.resumeOnPathMaxDistM]（已在停点附近，不发 move / translate） */
        val alreadyOnPoint: Boolean,
        /** "alongPath" = 沿当前位置→下一站前进的合理停点；"geometricNearest" = 欧氏最近兜底 */
        val via: String
    )

    /**
     * 取合理停点：
     * 先沿「当前位置→下一站（无则终点）」前进，找第一个离起点欧氏距离 ≥ [STOP_MIN_DIST_FROM_START_M] 的地图点；
     * 找不到则取 [GEOMETRIC_NEAR_XY_MISS_M] 内几何最近点，再不行取当前坐标所在点。
     */
    private fun nearestMapPointOrNull(robotId: Long): NearestTarget? {
        /**
         * Only SmartAgv2403 robots expose the pose, scene and route data used here; any other type
         * yields null.
         */
        val robot = RobotLsmService.get(robotId) as? SmartAgv2403
        if (robot == null) {
            VDACommandService.log(robotId, "SoftStopRelocate", "无 SmartAgv2403，cancel 后无法挪点")
            return null
        }
        val rs = robot.robotstate
        val x0 = rs.posX
        val y0 = rs.posY
        val scene = robot.scenemodel()
        if (scene == null) {
            VDACommandService.log(robotId, "SoftStopRelocate", "无场景，cancel 后无法挪点")
            return null
        }
        val goal = relocateGoalOrNull(robot)
        // 1) 沿主线前进直到跨过 0.5m；2) 兜底欧氏 10m 最近；3) 再 pointOf
        val alongPath = goal?.let { findProperStopPoint(scene, x0, y0, it.x, it.y) }
        /**
         * Fallback chain: the along-path point, then the nearest point within 10 m of the robot,
         * then pointOf at the robot's own coordinates.
         */
        val target = alongPath
            ?: scene.nearPointOf(x0, y0, GEOMETRIC_NEAR_XY_MISS_M)
            ?: scene.pointOf(x0, y0)
        if (target == null) {
            VDACommandService.log(
                robotId,
                "SoftStopRelocate",
                "附近无地图点，cancel 后无法挪点 robot=($x0,$y0) goal=${goal?.let { "(${it.x},${it.y})" }}"
            )
            return null
        }
        /**
         * alongPath is reported only when the path search succeeded; both geometric fallbacks are
         * labelled geometricNearest.
         */
        val via = if (alongPath != null) "alongPath" else "geometricNearest"
        val dist = PointHelper.getPoint2PointDistance(x0, y0, target.x, target.y)
        /**
         * Example: with a tolerance of 0.3 and a target 0.25 m away, alreadyOnPoint is true and
         * the callers send no move or translate.
         */
        val epsM = Vda5050Env.resumeOnPathMaxDistM()
        /**
         * Blank or whitespace-only point names become null, so no empty node id is sent.
         */
        val nodeId = target.pointname?.trim()?.takeIf { it.isNotEmpty() }
        return NearestTarget(target.x, target.y, nodeId, dist, alreadyOnPoint = dist <= epsM, via = via)
    }

    /** 取急停的「下一站」作主线终点（next 优先，取不到用 dest）。 */
    private fun relocateGoalOrNull(robot: SmartAgv2403): PointModel? {
        // An empty next passing point counts as absent, and the destination is tried instead; if
        // both are empty, the caller skips the along-path search.
        val next = robot.nextPassingPoint().takeIf { it.isNotEmpty() }
        if (next != null) return next
        val dest = robot.destPoint().takeIf { it.isNotEmpty() }
        return dest
    }

    /**
     * Distance between sample positions along the leg.
     */
    private const val STOP_SEARCH_STEP_M = 0.1
    private const val STOP_MIN_DIST_FROM_START_M = 0.5
    /** 沿路径找停点的 near 匹配容差（略大于 0.1m 步长）。 */
    private const val STOP_NEAR_XY_MISS_M = 0.2
    /** 主线前进要跨出此距离才算「合理停点」。 */
    private const val STOP_SHORT_LEG_M = STOP_MIN_DIST_FROM_START_M
    /** 几何最近兜底的搜索半径。 */
    private const val GEOMETRIC_NEAR_XY_MISS_M = 10.0

    /**
     * 沿 (x0,y0)→(x1,y1) 前进找「离起点欧氏距离 ≥ STOP_MIN_DIST_FROM_START_M」的第一个地图点。
     * 短腿（≤0.5m）：取终点。从 0.5m 起步进，每步 0.1m；
     * 只接受 nearPointOf 命中且 dist(起点,该点)≥0.5 的点；沿途无则兜底取终点/终点 near。
     */
    private fun findProperStopPoint(
        scene: SceneModel,
        x0: Double,
        y0: Double,
        x1: Double,
        y1: Double
    ): PointModel? {
        val L = PointHelper.getDistance(x0, y0, x1, y1)
        // Legs of 0.5 m or less are not sampled; the goal is used directly, first as an exact
        // point and then within 0.2 m.
        if (L <= STOP_SHORT_LEG_M) {
            return scene.pointOf(x1, y1)
                ?: scene.nearPointOf(x1, y1, STOP_NEAR_XY_MISS_M)
        }
        // Example: for a 2 m leg, samples are taken at d = 0.5, 0.6, and so on up to just under
        // 2.0, each at fraction t = d/2 of the way from start to goal.
        var d = STOP_SHORT_LEG_M
        while (d < L) {
            val t = d / L
            val px = x0 + (x1 - x0) * t
            val py = y0 + (y1 - y0) * t
            val p = scene.nearPointOf(px, py, STOP_NEAR_XY_MISS_M)
            // The 0.2 m match radius can return a point lying less than 0.5 m from the start, so
            // such hits are skipped and sampling continues.
            if (p != null && PointHelper.getDistance(x0, y0, p.x, p.y) >= STOP_SHORT_LEG_M) return p
            d += STOP_SEARCH_STEP_M
        }
        // 兜底：沿主线未找到 ≥0.5m 合理点 → 退主线终点
        return scene.pointOf(x1, y1) ?: scene.nearPointOf(x1, y1, STOP_NEAR_XY_MISS_M)
    }
}
