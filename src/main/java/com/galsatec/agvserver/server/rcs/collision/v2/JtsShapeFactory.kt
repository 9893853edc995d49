/*
 * Builds JTS polygons for collision tests: circles, axis-aligned rectangles, robot chassis
 * footprints and swept path rectangles. Path and chassis shapes start as four corners in a local
 * frame with the heading along +x. Each corner is then rotated by the normalized heading,
 * translated to the position, and closed into a polygon through newpolygon. One GeometryFactory is
 * shared by every shape built here.
 */
package com.galsatec.agvserver.server.rcs.collision.v2

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.PointHelper.angleequals
import com.galsatec.agvserver.server.rcs.PointHelper.getP2PAngle
import com.galsatec.agvserver.server.rcs.PointHelper.normalize_degree_0to360
import com.galsatec.agvserver.server.rcs.PointHelper.rotate
import com.galsatec.agvserver.server.rcs.PointHelper.translate
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.GeometryFactory
import com.vividsolutions.jts.geom.Point
import com.vividsolutions.jts.geom.Polygon
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence
import com.vividsolutions.jts.util.GeometricShapeFactory
import kotlin.math.sqrt

object JtsShapeFactory {
    val jtsGeometryFactory = GeometryFactory()
    val jtsGeometricShapeFactory = GeometricShapeFactory(jtsGeometryFactory)

    fun newpoint(x: Double, y: Double): Point {
        return Point(CoordinateArraySequence(arrayOf(Coordinate(x, y))), jtsGeometryFactory)
    }

    /**
     * 按半径构造圆多边形
     */
    fun newcircle(x: Double, y: Double, r: Double): Polygon {
        // A fresh shape factory per call keeps centre and size settings from carrying over between
        // calls. setSize takes the diameter, so radius 0.5 yields a 1.0-wide, 32-point circle.
        val shapeFactory = GeometricShapeFactory(jtsGeometryFactory)
        shapeFactory.setCentre(Coordinate(x, y))
        shapeFactory.setNumPoints(32)
        shapeFactory.setSize(r * 2)
        return shapeFactory.createCircle()
    }

    /**
     * 按中心点和宽高构造矩形多边形
     */
    fun newrectangle(centerx: Double, centery: Double, width: Double, height: Double): Polygon {
        // Corners run top-left, top-right, bottom-right, bottom-left. For example, centre (0,0)
        // with width 2 and height 1 gives (-1,0.5), (1,0.5), (1,-0.5), (-1,-0.5).
        val p1 = doubleArrayOf(centerx - width / 2, centery + height / 2)
        val p2 = doubleArrayOf(centerx + width / 2, centery + height / 2)
        val p3 = doubleArrayOf(centerx + width / 2, centery - height / 2)
        val p4 = doubleArrayOf(centerx - width / 2, centery - height / 2)
        return newpolygon(listOf(p1, p2, p3, p4))
    }

    /**
     * 按一组配置点构建多边形
     */
    fun newpolygon(points: Iterable<DoubleArray>): Polygon {
        val pl = points.toMutableList()
        // The first point is repeated on a copy to close the ring, which JTS requires. An empty
        // input throws here, and fewer than three points cannot form a valid ring.
        pl.add(pl.first())
        return jtsGeometryFactory.createPolygon(
            jtsGeometryFactory.createLinearRing(pl.map { Coordinate(it[0], it[1]) }.toTypedArray()), null
        )
    }

    /**
     * 按当前机器人点和目标点，经过路段深度扩展后构建多边形
     */
    fun newpath(
        robotinfo: RobotInfo,
        x0: Double,
        y0: Double,
        dst: PointModel,
        angle: Double? = null,
        sideMove: Boolean = false
    ): Polygon {
        val d = sqrt(Math.pow(dst.x - x0, 2.0) + Math.pow(dst.y - y0, 2.0))
        // Sideways travel swaps the chassis axes, so the body's length spans the lane width.
        val wid = if (sideMove) robotinfo.chasLength / 2 else robotinfo.chasWidth / 2
        val chastail = if (sideMove) robotinfo.chasWidth / 2 else robotinfo.chasLength / 2
        val pathAngle = angle ?: getP2PAngle(x0, y0, dst.x, dst.y)
        // The destination's first coming path whose angle passes angleequals with 5.0 supplies the
        // radar length. If no path matches or its value is not positive, the robot's own radar
        // length is used.
        val path = dst.comingPathList.firstOrNull {
            angleequals(pathAngle, it.angle, 5.0)
        }
        val radarlen = if (path == null || path.radarLength <= 0) robotinfo.radarLength else path.radarLength
        val chashead = chastail + radarlen

        // The rectangle starts half a chassis behind the start and ends half a chassis plus the
        // radar length past the destination. For example, d 10, length 2, width 1, radar 0.5 and
        // heading 0 give (-1,0.5), (11.5,0.5), (11.5,-0.5), (-1,-0.5) before translation.
        val pltop = doubleArrayOf(-chastail, wid)
        val plbot = doubleArrayOf(-chastail, -wid)
        val prtop = doubleArrayOf(d + chashead, wid)
        val prbot = doubleArrayOf(d + chashead, -wid)
        val degree360 = normalize_degree_0to360(pathAngle)
        for (pt in listOf(pltop, plbot, prtop, prbot)) {
            // Rotation is skipped at zero degrees; each corner array is rotated and then
            // translated in place.
            if (degree360 != 0.0) {
                rotate(pt, degree360)
            }
            translate(pt, x0, y0)
        }
        return newpolygon(listOf(pltop, prtop, prbot, plbot))
    }

    /**
     * 按机器类信息和当前位置角度构造多边形
     */
    fun newchas(robotinfo: RobotInfo, posx: Double, posy: Double, pathangle: Double): Polygon {
        return newchas(robotinfo.chasWidth, robotinfo.chasLength, posx, posy, pathangle)
    }

    /**
     * This is a centred footprint with equal half-lengths in front and behind and no radar
     * extension. For example, width 1 and length 2 at heading 0 give corners at (±1, ±0.5) around
     * the position.
     */
    fun newchas(chaswidth: Double, chaslength: Double, posx: Double, posy: Double, pathangle: Double): Polygon {
        val wid = chaswidth / 2
        val chastail = chaslength / 2
        val chashead = chaslength / 2
        val pltop = doubleArrayOf(-chastail, wid)
        val plbot = doubleArrayOf(-chastail, -wid)
        val prtop = doubleArrayOf(chashead, wid)
        val prbot = doubleArrayOf(chashead, -wid)
        val degree360 = normalize_degree_0to360(pathangle)
        for (pt in listOf(pltop, plbot, prtop, prbot)) {
            if (degree360 != 0.0) {
                rotate(pt, degree360)
            }
            translate(pt, posx, posy)
        }
        return newpolygon(listOf(pltop, prtop, prbot, plbot))
    }
}
