package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel

/**
 * 华锐：从 RCS 路径 [PathModel] 取 edge 限速、以及合并点位序列（节点列表）。
 * vdaAgvTheta 由「当前朝向 + 各边行驶方向」算出。
 */
object HuarayPathSupport {

    /** 前进：车头朝向与 PKT 边行驶方向一致 */
    const val EDGE_ORIENTATION_FORWARD = 0.0

    /** 倒行：车尾朝向 = 边行驶方向 + π */
    const val EDGE_ORIENTATION_BACKWARD = Math.PI

    /**
     * 按地图点位顺序生成华锐 `nodes[].pointId`：**直接使用 RCS `pointname`**（去首尾空白）。
     * 同一条路径上禁止 **pointname 重复**，也不允许 pointname 为空。
     *
     * @return 非空则表示拒绝下发的原因；null 表示可下发
     */
    fun nodeIdsRejectReason(points: List<PointModel>): String? {
        // LinkedHashSet keeps insertion order, so the first duplicate met along the path is the
        // one reported.
        val seen = LinkedHashSet<String>()
        // Returns on the first bad point, so only one reason is reported even if several points
        // are blank or repeated; an empty list passes and yields null.
        points.forEach { p ->
            val id = p.pointname?.trim()?.ifEmpty { null }
                ?: return@nodeIdsRejectReason "路径上存在 pointname 为空的地图点（请检查 map_point / map_location）"
            if (!seen.add(id)) {
                return@nodeIdsRejectReason "路径上 pointname 重复：$id（同一条路径不允许两个同名站点，请修改地图）"
            }
        }
        return null
    }

    /** 单点 pointname 非空则返回，否则 null */
    fun nodeIdForPointOrNull(p: PointModel): String? =
        p.pointname?.trim()?.ifEmpty { null }

    /** 路径可下发时返回各点 pointname（去首尾空白），否则 null */
    fun nodeIdsForPath(points: List<PointModel>): List<String>? =
        if (nodeIdsRejectReason(points) != null) null else points.map { it.pointname!!.trim() }

    /**
     * 边限速：路径限速与指令限速（均需 > 0）取较小者；只有一个有效时用它，都无效时用 [edgeDefaultSpeedMps]。
     *
     * @param segment 两点间 [PathModel]，可为 null
     */
    fun edgeMaxSpeedMps(speedCapMps: Double, segment: PathModel?, edgeDefaultSpeedMps: Double): Double {
        // A path speed of zero or below counts as unset, as does a null segment, so it never
        // lowers the cap.
        val pathCap = segment?.maxSpeedMPS?.takeIf { it > 0.0 }
        // A non-positive command cap means no cap from the command; for example 0.0 with a path
        // cap of 0.8 gives 0.8, and 1.2 with 0.8 gives 0.8.
        val userCap = speedCapMps.takeIf { it > 0.0 }
        return when {
            pathCap != null && userCap != null -> minOf(pathCap, userCap)
            pathCap != null -> pathCap
            userCap != null -> userCap
            else -> edgeDefaultSpeedMps
        }
    }

    /** 车身朝向（rad）：优先取 vdaAgvThetaRad，否则将 chasOrientation（度）转为弧度 */
    fun thetaRadFromState(state: RobotState?): Double =
        state?.vdaAgvThetaRad ?: Math.toRadians(state?.chasOrientation ?: 0.0)

    /**
     * 节点序列上相邻两点的有向边 [PathModel]：须 `start.leavingPathList` 里存在 dst 为 end 的直线道路。
     * 不在此处猜测反向边；找不到时返回 null。
     */
    fun directedPathOrNull(start: PointModel, end: PointModel): PathModel? =
        start.leavingPathList.firstOrNull { it.dst.pointId == end.pointId && !it.curved() }

    /**
     * 该有向边上车上/车身 theta（rad）：仅由 **`P2PAngle(a→b)`**（节点直线方位，度→rad）与 **是否为倒行** 得到。
     * 倒行时 = `pktAngle+180°` 再 normalize，对应 vdaAgv 与行驶方向相反。
     */
    fun endNodeChassisThetaRad(start: PointModel, end: PointModel, backwardTravel: Boolean): Double {
        val pktDeg = PointHelper.getP2PAngle(start.x, start.y, end.x, end.y)
        // Backward travel flips the heading by half a turn and folds it back into -180..180; for
        // example 170° becomes 350°, then -10°.
        val deg = if (backwardTravel) {
            PointHelper.normalize_degree_m180to180(pktDeg + 180.0)
        } else {
            pktDeg
        }
        return Math.toRadians(deg)
    }
}
