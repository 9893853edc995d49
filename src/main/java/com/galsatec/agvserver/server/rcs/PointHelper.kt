/*
 * Provides stateless planar geometry and angle arithmetic for robot routes, with all angles in
 * degrees measured counterclockwise from the +x axis. The distance, slope and segment helpers work
 * on raw coordinates, and the PointModel overloads delegate to them. mergePathByAngle walks a
 * point sequence and uses getP2PAngle, isSameAngle, isPathCompatible and startNewPath to group
 * consecutive points into MergedPath runs that can be driven as one move. The remaining functions
 * derive move kinds, lift angles, shelf codes and radar modes from scene points and paths, taking
 * their angle and position tolerances from RobotTolerance.
 */
package com.galsatec.agvserver.server.rcs

import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.constant.MoveKind
import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.constant.RobotTolerance.MaxAngle
import com.galsatec.agvserver.server.constant.RobotTolerance.MaxXY
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.AssertHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.schedule.MergedPath
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object PointHelper {
    /**
     * 从 (x1,y1)到 (x2,y2)的线段中找到距离(x1,y1)=d的点
     * d接近0时,输出(x1,y1)
     */
    fun getInterPointOfLine(x1: Double, y1: Double, x2: Double, y2: Double, d: Double): DoubleArray {
        // Finds the point by bisection on the segment rather than by direct interpolation, so d is
        // expected to lie within the segment length.
        AssertHelper.isTrue(d >= 0, "d should >= 0")
        var x: Double
        var y: Double
        // Distances of at most 1e-6 return the start point itself, so the loop never bisects
        // toward zero.
        if (d <= 0.000001) {
            return doubleArrayOf(x1, y1)
        } else {
            //二分查找
            var _x1 = x1
            var _y1 = y1
            var _x2 = x2
            var _y2 = y2
            while (true) {
                x = _x1 + (_x2 - _x1) / 2
                y = _y1 + (_y2 - _y1) / 2
                // The distance is always measured from the original start (x1,y1), not from the
                // moving lower bound. A negative dd means the midpoint falls short of d, so the
                // lower bound moves up; otherwise the upper bound moves down. This repeats until
                // the distance is within 1e-6 of d.
                val dd = getDistance(x1, y1, x, y) - d
                if (abs(dd) <= 0.000001) {
                    break
                } else if (dd < 0) {  //内点
                    _x1 = x
                    _y1 = y
                } else if (dd > 0) {
                    _x2 = x
                    _y2 = y
                }
            }
            return doubleArrayOf(x, y)
        }
    }
    fun getDistance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        return getPoint2PointDistance(x1, y1, x2, y2)
    }
    /**
     * Writes a row to the robot Influx table, tagged with this object's simple class name and the
     * calling method name.
     */
    private fun info(robotid: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, this.javaClass.simpleName, method, msg)
    }
    const val gSideForwardIsLeft = false  //车辆往侧向前进时,车身是否往左转

    fun getPoint2PointDistance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        return ((y2 - y1).pow(2) + (x2 - x1).pow(2)).sqrt()
    }

    private fun Double.sqrt(): Double = Math.sqrt(this)

    fun getPoint2PointDistance(p1: PointModel, p2: PointModel): Double {
        return getPoint2PointDistance(p1.x, p1.y, p2.x, p2.y)
    }
    /**
     * Manhattan distance is cheaper than the Euclidean form, and getPickingPoint uses it to
     * pre-rank candidates.
     */
    fun getManhattanDistance(p1: PointModel, p2: PointModel): Double {
        return abs(p1.x - p2.x) + abs(p1.y - p2.y)
    }
    fun getManhattanDistance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        return abs(x1 - x2) + abs(y1 - y2)
    }
    /**
     * 将(x1,y1)到(x2,y2)的线段按间距d切分,返回包含起点和终点的所有切分点
     */
    fun splitLine(x1: Double, y1: Double, x2: Double, y2: Double, d: Double): List<DoubleArray> {
        AssertHelper.isTrue(d >= 0, "d should >= 0")
        // A zero spacing yields only the start point, and the end point is not added.
        if (d == 0.0) return listOf(doubleArrayOf(x1, y1))
        val dx = x2 - x1
        val dy = y2 - y1
        //接近竖直的线段,斜率取一个很大的值
        val k = if (abs(dx) <= 0.0001) {
            if (dy > 0) 9999999.9 else if (dy < 0) -9999999.9 else 0.0
        } else dy / dx
        val kk = k.pow(2)
        var delta = d
        // Stops 0.01 short of the full length, so no intermediate point lands within 1 cm of the
        // end, which is always appended. Example: (0,0) to (3,4) with d=2 gives dmax 4.99 and k
        // 4/3. The steps produce (1.2,1.6) at distance 2 and (2.4,3.2) at distance 4. At distance
        // 6 the loop exceeds dmax, appends (3,4) and returns four points.
        val dmax = (dx.pow(2) + dy.pow(2)).sqrt() - 0.01
        val points = mutableListOf(doubleArrayOf(x1, y1))
        while (true) {
            val dd = delta.pow(2)
            // Solves x² + (kx)² = delta² for the x offset along the line, then takes its sign from
            // dx.
            val xx = (dd / (kk + 1)).sqrt() * (if (dx > 0 || abs(dx) <= 0.0001) 1 else -1)
            val x = xx + x1
            val y = k * (x - x1) + y1
            if (getDistance(x, y, x1, y1) >= dmax) {
                points += doubleArrayOf(x2, y2)
                return points
            }
            points += doubleArrayOf(x, y)
            delta += d
        }
    }
    fun xy2pt(x: Double, y: Double): String {
        return String.format("%.3f,%.3f", x, y)
    }
    /**
     * Returns the bearing from the first point to the second in (-180,180]. Offsets within 0.001
     * snap to 0, 180, 90 or -90. Coincident points fall into the dy branch with dx not positive,
     * so they return 180.
     */
    fun getP2PAngle(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val dx = x2 - x1
        val dy = y2 - y1
        if (abs(dy) <= 0.001) {
            return if (dx > 0) 0.0 else 180.0
        }
        if (abs(dx) <= 0.001) {
            return if (dy > 0) 90.0 else -90.0
        }
        //以下angle的取值范围是-180到180
        val angle = Math.toDegrees(atan2(abs(dy), abs(dx)))
        return when {
            dy > 0 && dx > 0 -> angle
            dy > 0 && dx < 0 -> 180 - angle
            dy < 0 && dx > 0 -> -angle
            dy < 0 && dx < 0 -> angle - 180
            else -> 0.0
        }
    }
    fun mergePathByAngle(pointList: List<PointModel>): List<MergedPath> {
        val mergedList = mutableListOf<MergedPath>()
        var bFirstPoint = true
        // The last leaving angle sits in a single-slot array so that startNewPath can overwrite
        // it. A null value means only the first run exists and has not yet taken a second point.
        val lastLeavingAngle = arrayOfNulls<Double>(1)    //记录上一个点的出射角度
        pointList.forEach { p ->
            if (bFirstPoint) {
                bFirstPoint = false
                mergedList.add(MergedPath().also { it.pointList += p })
            } else {
                val lastPath = mergedList.last()
                val lastPoint = lastPath.last
                //获取两个点之间的参数路径.如果不存在,立刻返回
                val path = lastPoint.leavingPathList.find { it.dst.pointId == p.pointId } ?: return mergedList
                val curve = path.curve
                // Curved paths supply their own coming and leaving angles. Straight ones use the
                // chord bearing for both.
                val comingAngle = curve?.comingAngle ?: getP2PAngle(lastPoint.x, lastPoint.y, p.x, p.y)
                val leavingAngle = path.curve?.leavingAngle ?: comingAngle
                when {
                    // For the second point there is no previous leaving angle to compare, so only
                    // path compatibility decides.
                    lastLeavingAngle[0] == null -> {
                        if( isPathCompatible(lastPath.pathList, path)) {
                            lastPath.pointList += p
                            lastLeavingAngle[0] = leavingAngle
                        } else {
                            startNewPath(lastLeavingAngle, mergedList, p, leavingAngle)
                        }
                    }
                    // A checkpoint ends a run when it has no checkpoint angles, or when any of
                    // them is within 10 degrees of the arriving direction. Otherwise the usual
                    // angle and compatibility checks apply. The size check skips the case where
                    // the checkpoint is itself the sole point of the run.
                    lastPoint.checkpointFlag && lastPath.pointList.size > 1 -> {
                        when {
                            lastPoint.checkpointAngles.isEmpty() -> {
                                startNewPath(lastLeavingAngle, mergedList, p, leavingAngle)
                            }
                            lastPoint.checkpointAngles.any { ang ->
                                abs(getInterAngle(ang, comingAngle)) <= 10
                            } -> startNewPath(lastLeavingAngle, mergedList, p, leavingAngle)
                            !isSameAngle(comingAngle, lastLeavingAngle[0]!!) -> {
                                startNewPath(lastLeavingAngle, mergedList, p, leavingAngle)
                            }
                            !isPathCompatible(lastPath.pathList, path) -> {
                                startNewPath(lastLeavingAngle, mergedList, p, leavingAngle)
                            }
                            else -> {
                                lastPath.pointList += p
                                lastLeavingAngle[0] = leavingAngle
                            }
                        }
                    }
                    !isSameAngle(comingAngle, lastLeavingAngle[0]!!) -> {
                        startNewPath(lastLeavingAngle, mergedList, p, leavingAngle)
                    }
                    !isPathCompatible(lastPath.pathList, path) -> {
                        startNewPath(lastLeavingAngle, mergedList, p, leavingAngle)
                    }
                    else -> {
                        lastPath.pointList += p
                        lastLeavingAngle[0] = leavingAngle
                    }
                }
            }
        }
        return mergedList
    }
    /**
     * Two headings count as equal when they differ by no more than RobotTolerance.MaxAngle, with
     * wraparound handled by getInterAngle.
     */
    private fun isSameAngle(a1: Double, a2: Double): Boolean {
        return abs(getInterAngle(a1, a2)) <= RobotTolerance.MaxAngle.value
    }
    /**
     * 判断两段路线是否可以合并. 几个关键属性必须相同
     */
    private fun isPathCompatible(prevList: List<PathModel>, p2: PathModel): Boolean {
        // An empty run accepts any path. Otherwise the new path must match the run's last path in
        // side-move mode and radar mode, and its speed and radar length must each be within 0.01.
        if( prevList.isEmpty()) return true
        val p1 = prevList.last()
        if (p1.sideMove() != p2.sideMove()) return false
        if (abs(p1.maxSpeedMPS - p2.maxSpeedMPS) > MAX_SPEED_DELTA_MPS) return false
        if (p1.radarMode != p2.radarMode) return false
        if (abs(p1.radarLength - p2.radarLength) > MAX_RADAR_LENGTH_DELTA_M) return false
        // Side moves ignore direction flags and shelf directions.
        if (p1.sideMove()) return true  //对于侧向走,只需要上面的条件满足即可
        val forwardFlag = p1.forwardFlag && p2.forwardFlag  //正向可尝试合并
        val backwardFlag = p1.backwardFlag && p2.backwardFlag //反向可尝试合并
        //只有正向或者只有反向,都是可以合并的.
        if (!forwardFlag && !backwardFlag) return false //彼此都不能执行的,不许合并
        if (forwardFlag && !isSameShelfDirection(p1.headShelfDirection, p2.headShelfDirection)) return false
        if (backwardFlag && !isSameShelfDirection(p1.backShelfDirection, p2.backShelfDirection)) return false
        return true
    }

    private fun isSameShelfDirection(
        d1: Int?, //前一段路线的货架朝向
        d2: Int?  //后一段路线的货架朝向
    ): Boolean {
        // A null shelf direction acts as a wildcard. Values are compared after folding into
        // [0,360), so 360 matches 0 and -90 matches 270.
        return d1 == null || d2 == null || normalize_degree_0to360(d1.toDouble()) == normalize_degree_0to360(d2.toDouble())
    }

    private const val MAX_SPEED_DELTA_MPS = 0.01    //最大速度差
    private const val MAX_RADAR_LENGTH_DELTA_M = 0.01 //最大雷达长度差
    private fun startNewPath(
        lastLeavingAngle: Array<Double?>,
        mergedList: MutableList<MergedPath>,
        pt: PointModel,
        leavingAngle: Double
    ) {
        // The leaving angle is recorded before the new run starts, so the next point is compared
        // against the edge into this point.
        lastLeavingAngle[0] = leavingAngle
        mergedList += MergedPath().also { it.pointList += pt }
    }
    //获取一段路线的沿途所有拐点
    fun getTurningPoints(pathList: List<MergedPath>): List<PointModel> {
        //拐点必须包含起点和终点
        return (listOf(pathList.first().first) + pathList.map { it.last }).distinctBy { it.id }
    }
    /**
     * Returns the slope clamped to [-9999,9999]. A near-zero dx becomes 1e-10, so a vertical rise
     * or fall saturates at the clamp with the sign of dy.
     */
    fun k(x0: Double, y0: Double, x1: Double, y1: Double): Double {
        var dx = x1 - x0
        val dy = y1 - y0
        if (abs(dx) <= 0.001) dx = 0.0000000001
        return (dy / dx).coerceAtMost(9999.0).coerceAtLeast(-9999.0)
    }
    /**
     * A point within MaxXY of either endpoint counts as on the path. A point farther from either
     * endpoint than the segment length lies outside the lens between the ends and is rejected
     * before the perpendicular distance is computed.
     */
    fun isPointInPath(lineX0: Double, lineY0: Double, lineX1: Double, lineY1: Double, x: Double, y: Double): Boolean {
        val d1 = getDistance(lineX0, lineY0, x, y)
        if (d1 <= MaxXY.value) return true
        val d2 = getDistance(lineX1, lineY1, x, y)
        if (d2 <= MaxXY.value) return true
        val d0 = getDistance(lineX0, lineY0, lineX1, lineY1)
        if (d1 > d0 || d2 > d0) return false    //距离超出了
        val dd = getPoint2PathDistance(lineX0, lineY0, lineX1, lineY1, x, y)    //计算点到线段的距离
        return dd <= MaxXY.value
    }
    /**
     * Treats the segment and the point as a triangle with sides a (the segment), b (start to
     * point) and c (end to point). It returns the distance to the nearer end when the foot of the
     * perpendicular falls outside the segment, and the triangle height otherwise.
     */
    fun getPoint2PathDistance(x1: Double, y1: Double, x2: Double, y2: Double, x: Double, y: Double): Double {
        var space = 0.0
        val a = getDistance(x1, y1, x2, y2)
        val b = getDistance(x1, y1, x, y)
        val c = getDistance(x2, y2, x, y)
        if (c <= 0.000001 || b <= 0.000001) {
            space = 0.0
            return space//c==0说明线段的终点和给定的点重合
            //b==0说明线段的起点和跟给定的点重合所以距离最短为0
        }
        if (a <= 0.000001) {
            space = b
            return space
            //a==0说明线段长度为0
        }
        // When c² ≥ a² + b², the angle at the start is 90 degrees or more, so the start is the
        // nearest segment point.
        if (c * c >= a * a + b * b) {
            space = b
            return space
            //说明B是直角
        }
        if (b * b >= a * a + c * c) {
            space = c
            return space
            //说明C是直角
        }
        // Example: segment (0,0) to (4,0) and point (2,3) give a=4, b=c≈3.606 and p≈5.606. The
        // area is sqrt(5.606·1.606·2·2)=6, and the height is 2·6/4=3.
        val p = (a + b + c) / 2// 半周长
        val s = sqrt(p * (p - a) * (p - b) * (p - c))// 海伦公式求面积
        space = 2 * s / a// 返回点到线的距离（利用三角形面积公式求高）
        return space
    }
    /*** 计算夹角
     * @param vertexPointX 夹角顶点x
     * @param vertexPointY 夹角顶点Y
     * @param point0X  点0X
     * @param point0Y  点0Y
     * @param point1X  点1X
     * @param point1Y  点1Y
     * @return */
    fun getIncludedAngle(
        vertexPointX: Double,
        vertexPointY: Double,
        point0X: Double,
        point0Y: Double,
        point1X: Double,
        point1Y: Double
    ): Double {
        //ax*bx+ay*by
        val vector =
            (point0X - vertexPointX) * (point1X - vertexPointX) +
                    (point0Y - vertexPointY) * (point1Y - vertexPointY)
        //|a| * |b|
        val sqrt = sqrt(
            (abs((point0X - vertexPointX) * (point0X - vertexPointX))
                    + abs((point0Y - vertexPointY) * (point0Y - vertexPointY))) *
                    (abs((point1X - vertexPointX) * (point1X - vertexPointX))
                            + abs((point1Y - vertexPointY) * (point1Y - vertexPointY)))
        )
        // acos of the normalized dot product gives an angle in [0,180]. If either point coincides
        // with the vertex, the ratio is 0/0 and the result is NaN.
        val radian = acos(vector / sqrt)
        return radian * 180 / Math.PI
    }
    /**
     * 获取两个角度的差异角,范围是正负180之间
     */
    fun getInterAngle(a1: Double, a2: Double): Double {
        //将差值调整到-180~180范围内
        val diff = abs(a1 - a2)
        // The absolute difference is folded into (-180,180], so the sign is only meaningful after
        // abs. Example: 5 and 347 give 342 and then -18, which callers read as 18.
        return normalize_degree_m180to180(diff)
    }
    /**
     * 通过车辆角度,计算前进方向
     * @param chasangle  小车当前的角度
     * @param path 当前车辆所在的路面
     * @return
     */
    fun moveKindOf(
        path: PathModel,
        chasangle: Double,
        maxAngleMiss: Double = MaxAngle.value //允许最大角度偏差
    ): MoveKind {
        // s is how far the path's coming angle lies counterclockwise from the chassis heading.
        // Example: a side-move path coming at 0 with the chassis at 90 gives s=-90, which is
        // sideForward.
        val s = normalize_degree_m180to180(path.comingAngle() - chasangle) //角度调整为-180~180
        val da = abs(s)
        return when {
            path.sideMove() -> when {
                abs(da - 90) > maxAngleMiss -> MoveKind.none
                s < 0 -> MoveKind.sideForward
                else -> MoveKind.sideBackward
            }
            // On a normal path, a heading within the tolerance is forward and one within the
            // tolerance of the reverse is backward. Anything between is none.
            da <= maxAngleMiss -> MoveKind.forward
            da >= 180 - maxAngleMiss -> MoveKind.backward
            else -> MoveKind.none
        }
    }
    /**
     * 将角度调整为+-180度范围内
     */
    fun normalize_degree_m180to180(a: Double): Double {
        //将a的角度变换到-360~360度范围内
        var x = a
        // The loops bring the value into (-360,360), and the final step maps it to (-180,180].
        // Example: 540 becomes 180, and -180 becomes 180.
        while (x >= 360) x = x - 360
        while (x <= -360) x = x + 360
        //将角度变换到-180~180度范围
        return if (x <= -180) x + 360 else if (x > 180) x - 360 else x
    }
    /**
     * 从场景的点位中,找到离给定点最近的拣货点
     */
    fun getPickingPoint(scene: SceneModel, p1: PointModel): PointModel? {
        // Skips the given point and any point with no leaving paths. It keeps the 8 nearest by
        // Manhattan distance, then picks the Euclidean nearest among them, returning null when no
        // candidate remains.
        return scene.pointMap.values
            .filter { it.id != p1.id && it.leavingPathList.isNotEmpty() }
            .sortedBy { abs(p1.x - it.x) + abs(p1.y - it.y) }
            .take(8)
            .minByOrNull { getDistance(it.x, it.y, p1.x, p1.y) }
    }
    /**
     * 获取货架码
     */
    fun getPickingShelfCode(x: Double, y: Double, z: Double, direction: Long): String {
        // Coordinates are rounded to millimetres and zero-padded to 6, 6 and 5 digits, with the
        // sign written before the padding. Example: x=-1.5, y=2, z=0.3 and direction 90 give
        // A.-001500.002000.00300.090.030.
        return "A.${signPrefix(x)}${
            String.format("%06d", abs((x * 1000).roundToInt()))
        }.${signPrefix(y)}${
            String.format("%06d", abs((y * 1000).roundToInt()))
        }.${signPrefix(z)}${
            String.format("%05d", abs((z * 1000).roundToInt()))
        }.${signPrefix(direction.toDouble())}${
            String.format("%03d", abs(direction))
        }.030"
    }
    private fun signPrefix(x: Double) = if (x >= 0) "" else "-"
    /**
     * 获取举升角度.
     */
    fun getLiftAngle(
        robotid: Long,
        shelfDirection: Long,
        pickingPoint: PointModel
    ): Double {
        fun liftAngleLog(robotid: Long, msg: Any?) = info(robotid, "getLiftAngle", msg)
        // Only shelf directions 0, 180, 90 and -90 are handled. Any other value, including 270,
        // returns 0.
        when (shelfDirection) {
            0L -> {
                //取竖直方向(+-90度)的出口路线
                val p = pickingPoint.leavingPathList.firstOrNull { path ->
                    val agl = path.angle()
                    abs(agl - 90) <= MaxAngle.value
                            || abs(agl - -90) <= MaxAngle.value
                } ?: return 0.0
                // Uses the first leaving path within MaxAngle of vertical. Driving forward up
                // (+90) lifts +90, and backward flips the sign. forwardFlag is checked first, so a
                // path with both flags follows the forward rule.
                val a = p.angle()
                return when {
                    p.forwardFlag && a > 0.0 -> 90.0
                    p.forwardFlag && a < 0.0 -> -90.0
                    p.backwardFlag && a > 0.0 -> -90.0
                    p.backwardFlag && a < 0.0 -> 90.0
                    else -> 0.0
                }
            }
            // Shelf direction 180 is the mirror of 0, so its result is the negated lift angle.
            180L -> {
                return -getLiftAngle(robotid, 0L, pickingPoint)
            }
            90L ->{
                //取水平方向(0/180度)的出口路线
                val p = pickingPoint.leavingPathList.firstOrNull { path ->
                    val agl = path.angle()
                    abs(agl - 0) <= MaxAngle.value
                            || abs(agl - 180) <= MaxAngle.value
                            || abs(agl - -180) <= MaxAngle.value
                } ?: return 0.0
                // Uses the first roughly horizontal leaving path. Forward along 0 lifts -90,
                // forward along ±180 lifts +90, and backward movement reverses both.
                val a = p.angle()
                return when {
                    p.forwardFlag && abs(a) <= MaxAngle.value -> -90.0
                    p.forwardFlag && abs(a) > MaxAngle.value -> 90.0
                    p.backwardFlag && abs(a) <= MaxAngle.value -> 90.0
                    p.backwardFlag && abs(a) > MaxAngle.value -> -90.0
                    else -> 0.0
                }
            }
            -90L ->{
                return -getLiftAngle(robotid, 90L, pickingPoint)
            }
            else -> return 0.0
        }
    }
    fun getPathListOfPointList(pointList: List<PointModel>): List<PathModel> {
        val pathList = mutableListOf<PathModel>()
        // Consecutive pairs with no connecting path are skipped, so the result can be shorter than
        // size-1. A list of fewer than two points gives an empty result.
        for (i in 1 until pointList.size) {
            val p0 = pointList[i - 1]
            val pt = pointList[i]
            val model = p0.leavingPathList.find { it.dst.pointId == pt.pointId }
            if (model != null) pathList += model
        }
        return pathList
    }
    /**
     * 平移坐标点
     */
    fun translate(pt: DoubleArray, dx: Double, dy: Double) {
        // Mutates the given array in place.
        pt[0] = pt[0] + dx
        pt[1] = pt[1] + dy
    }
    /**
     * 旋转坐标点
     */
    fun rotate(pt: DoubleArray, degree: Double) {
        // The old x and y are captured first because pt[0] is overwritten before pt[1] is
        // computed. Rotation is counterclockwise about the origin, so (1,0) turned by 90 becomes
        // about (0,1).
        val x = pt[0]
        val y = pt[1]
        val angle = normalize_degree_0to360(degree)
        val theta = angle * Math.PI / 180 //转换为弧度
        pt[0] = x * cos(theta) - y * sin(theta)
        pt[1] = x * sin(theta) + y * cos(theta)
    }
    fun normalize_degree_0to360(degree: Double): Double {
        // The result lies in [0,360), so 360 becomes 0 and -90 becomes 270.
        var angle = degree
        //角度调整为0~360范围内
        while (angle >= 360) angle -= 360
        while (angle < 0) angle += 360
        return angle
    }
    fun normalize_degree_180(degree: Double): Double {
        return normalize_degree_m180to180(degree)
    }
    /**
     * 获取2个角度之间的最小差异.
     * 例如 5度和347的角度差是18
     */
    fun absdeltaangle(a1: Double, a2: Double): Double {
        // Returns the unsigned smallest difference in [0,180]. Example: 5 and 347 give -342, which
        // becomes 18.
        return abs(normalize_degree_m180to180(a1 - a2))
    }
    /**
     * 角度出入在最大差额内,则视为相等.
     */
    fun angleequals(a1: Double, a2: Double, maxmiss: Double = MaxAngle.value): Boolean {
        // MaxAngle is the default tolerance, and callers can pass a tighter or looser one.
        val miss = getInterAngle(a1, a2)
        return abs(miss) <= maxmiss
    }
    /**
     * 角度是 0/90/180/270是规定的角度.否则是非法角度
     */
    fun isformalangle(angle: Double): Boolean {
        // The angle is rounded to whole degrees and accepted within 10 degrees inclusive of 0, 90,
        // 180 or 270. Example: 45 is rejected and 100 is accepted.
        val dir = normalize_degree_0to360(angle).roundToInt()
        val miss = 10
        if (dir > 0 + miss && dir < 90 - miss) return false
        if (dir > 90 + miss && dir < 180 - miss) return false
        if (dir > 180 + miss && dir < 270 - miss) return false
        // Past the three gaps, only 271 to 279 or 350 and above remain acceptable, so 300 is
        // rejected.
        return dir <= 270 + miss || dir >= 360 - miss
    }
    /**
     * @return 此角度是否是竖直的,允许有+-10度容错, 例如 98度也算是竖直角度
     */
    fun isvertical(angle: Double): Boolean {
        val miss = 10.0
        val a360 = normalize_degree_0to360(angle)
        // The accepted bands are [80,100] and [260,280] after folding into [0,360).
        return a360 <= 90 + miss && 90 - miss <= a360
                || a360 <= 270 + miss && 270 - miss <= a360
    }
    /**
     * 角度是否是水平的, 要求角度在相应的+-10度范围内
     */
    fun ishorizontal(angle: Double): Boolean {
        val miss = 10.0
        val a360 = normalize_degree_0to360(angle)
        // The accepted bands are [0,10], [170,190] and [350,360). The lower bound of the first
        // band always holds because a360 is never negative.
        return a360 <= 0 + miss && 0 - miss <= a360
                || a360 <= 180 + miss && 180 - miss <= a360
                || a360 >= 360 - miss
    }
    /**
     * 货位是否位于指定的货架上
     */
    fun cell_in_shelf(cell: String?, shelf: String): Boolean {
        if (cell.isNullOrBlank()) return false
        // Accepts a case-insensitive substring match first. Otherwise shelf is used as a regular
        // expression that must match the whole cell, and an invalid pattern makes Pattern.matches
        // throw.
        return cell.contains(shelf, ignoreCase = true) || Pattern.matches(shelf, cell)
    }
    /**
     * 获得一下路线行驶的避障模式
     */
    fun getObstacleMode(src: PointModel, goal: PointModel): Int {
        // Falls back to radar_on_high_speed when no leaving path can be chosen.
        val mode = firstPathToward(src, goal)?.radarMode ?: AgvRadarMode.radar_on_high_speed
        return mode.code
    }
    fun firstPathToward(src: PointModel, goal: PointModel): PathModel? {
        val paths = src.leavingPathList
        return when {
            // Returns null when goal.isEmpty() is true or src has no leaving paths. Otherwise it
            // prefers a path ending at goal, else the path whose angle is closest to the straight
            // bearing toward goal.
            goal.isEmpty() || paths.isEmpty() -> null
            else -> paths.find { it.dst.pointId == goal.pointId }
                ?: paths.minByOrNull {
                    absdeltaangle(it.angle(), getP2PAngle(src.x, src.y, goal.x, goal.y))
                }
        }
    }
}
