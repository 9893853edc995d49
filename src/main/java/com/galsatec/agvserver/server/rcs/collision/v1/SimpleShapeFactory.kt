/*
 * Builds collision shapes for robots. A chassis of given width and length is placed at a position
 * and turned to a path angle, and the result is the axis-aligned rectangle that bounds its four
 * turned corners.
 */
package com.galsatec.agvserver.server.rcs.collision.v1

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.PointHelper

object SimpleShapeFactory {

    fun newcircle(x: Double, y: Double, r: Double): CircleShape {
        return CircleShape(x, y, r)
    }

    fun newchas(robotinfo: RobotInfo, posx: Double, posy: Double, pathangle: Double): RectangleShape {
        return newchas(
                robotinfo.chasWidth,
                robotinfo.chasLength,
                posx,
                posy,
                pathangle)
    }

    fun newchas(
       chaswidth: Double,
       chaslength: Double,
       posx: Double,
       posy: Double,
       pathangle: Double,
    ):RectangleShape {

        // Corners are relative to the chassis centre, with length on X and width on Y. Head and
        // tail are each half the length, so the chassis is centred on the position. For width 1
        // and length 2 at angle 0, the result is left=posx-1, right=posx+1, bottom=posy-0.5,
        // top=posy+0.5.
        val wid = chaswidth / 2 // 宽度对应Y轴
        val chastail = chaslength / 2
        val chashead = chaslength / 2
        val pltop = doubleArrayOf(-chastail, wid)
        val plbot = doubleArrayOf(-chastail, -wid)
        val prtop = doubleArrayOf(chashead, wid)
        val prbot = doubleArrayOf(chashead, -wid)
        val degree360 = PointHelper.normalize_degree_0to360(pathangle)

        val pointslist = arrayOf(pltop, plbot, prtop, prbot)
        for (it in pointslist) {
            // Rotation comes before translation, while the corners are still relative to the
            // chassis centre. An angle that normalises to 0 skips rotation.
            if (degree360 != 0.0) {
                PointHelper.rotate(it, degree360)
            }
            PointHelper.translate(it, posx, posy)
        }

        // 旋转平移后四个角点的外接矩形
        val left = pointslist.minOf { it[0] }
        val right = pointslist.maxOf { it[0] }
        val bottom = pointslist.minOf { it[1] }
        val top = pointslist.maxOf { it[1] }

        return RectangleShape(
                left  = left,
                right = right,
                top = top,
                bottom = bottom,
        )
    }

}
