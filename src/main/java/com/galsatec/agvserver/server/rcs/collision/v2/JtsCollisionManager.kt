/*
 * Supplies the collision manager's shape builders with JTS-backed shapes for a scene: circles, a
 * robot's static chassis footprint, and swept rectangles from a position to a destination point.
 * Polygons come from JtsShapeFactory and are wrapped in JtsShape. shapebypath chooses between an
 * untimed swept rectangle, which may be joined by a circle at the destination, and a TimedShape
 * built along the same segment.
 */
package com.galsatec.agvserver.server.rcs.collision.v2

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.PointHelper.getP2PAngle
import com.galsatec.agvserver.server.rcs.PointHelper.normalize_degree_0to360
import com.galsatec.agvserver.server.rcs.collision.BaseCollisionManager
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.staticrules.rules.Rule19PrelockingCirclePointOnMainroad
import com.galsatec.common.objects.Mutable

class JtsCollisionManager(sceneId: Long) : BaseCollisionManager(sceneId) {

    override fun createCircleShape(x: Double, y: Double, radius: Double): IShape {
        return JtsShape(JtsShapeFactory.newcircle(x, y, radius))
    }

    /**
     * 车辆静态矩形
     */
    override fun staticchas(robotinfo: RobotInfo, posx: Double, posy: Double, chasangle: Double): IShape {
        return JtsShape(JtsShapeFactory.newchas(robotinfo, posx, posy, chasangle))
    }

    /**
     * 指定帧预估矩形，过时间无预估能力
     */
    override fun rectangle(
        robotinfo: RobotInfo,
        x0: Double,
        y0: Double,
        dst: PointModel,
        sideMove: Boolean
    ): IShape {
        // No explicit angle is passed, so the swept heading is derived from the start and
        // destination points.
        return JtsShape(JtsShapeFactory.newpath(robotinfo, x0, y0, dst, sideMove = sideMove))
    }

    /**
     * 时间预估
     */
    override fun shapebypath(
        robotinfo: RobotInfo,
        timeoffset: Mutable<Long>,
        millisoffset: Long,
        timedflag: Boolean,
        srcx: Double,
        srcy: Double,
        dst: PointModel,
        v0: Double,
        rotateflag: Boolean,
        sideMove: Boolean
    ): IShape {
        return when {
            // Untimed branch: a plain swept rectangle, with the prelock circle considered only for
            // rotating moves that are not sideways.
            !timedflag -> {
                var rectangle: IShape = JtsShape(JtsShapeFactory.newpath(robotinfo, srcx, srcy, dst, sideMove = sideMove))
                //转弯时若满足预锁规则，额外加一个圆形
                if (rotateflag && !sideMove) {
                    val angle = normalize_degree_0to360(getP2PAngle(srcx, srcy, dst.x, dst.y))
                    // The rule is asked with the scene id, the destination and the normalized
                    // heading. If it returns true, a circle of the robot's minradius at the
                    // destination joins the rectangle in a CompositeShape, so a JtsShape
                    // intersects test hits if either part does.
                    if (Rule19PrelockingCirclePointOnMainroad.prelock(robotinfo.sceneId, dst.x, dst.y, angle)) {
                        val circle = createCircleShape(dst.x, dst.y, robotinfo.minradius())
                        rectangle = CompositeShape(listOf(rectangle, circle))
                    }
                }
                rectangle
            }
            else -> {
                val angle = normalize_degree_0to360(getP2PAngle(srcx, srcy, dst.x, dst.y))
                // For sideways moves the body faces 90 degrees off the travel direction; for
                // example, heading 350 gives 440, which normalizes to 80. Otherwise null is
                // passed.
                val sideMoveAngle = if (sideMove) normalize_degree_0to360(angle + 90.0) else null
                TimedShape.bypath(
                    robotinfo,
                    timeoffset,
                    millisoffset,
                    srcx,
                    srcy,
                    dst.x,
                    dst.y,
                    1.0,
                    0.15,
                    v0,
                    sideMoveAngle
                )
            }
        }
    }
}
