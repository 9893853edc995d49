/*
 * Builds collision shapes for robots in one scene, giving the base manager circles, a square
 * footprint, a padded rectangle between two points and shapes along a path segment. Every
 * rectangle is axis-aligned and passed as left, right, top, bottom, with top the larger y. Shapes
 * along a path are either a padded bounding box, optionally joined with a turning circle, or a
 * TimedRectangle built from speed and time offsets.
 */
package com.galsatec.agvserver.server.rcs.collision.v1

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.collision.BaseCollisionManager
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.common.objects.Mutable
import kotlin.math.abs
import kotlin.math.pow

class CollisionManagerV1(sceneId: Long) : BaseCollisionManager(sceneId) {
    companion object {
        /**
         * Radius of the circle used when source and destination practically coincide.
         */
        const val MIN_SAFE_DIST = 1.5
    }

    override fun createCircleShape(x: Double, y: Double, radius: Double): IShape {
        return CircleShape(x, y, radius)
    }

    override fun staticchas(
        robotinfo: RobotInfo,
        posx: Double,
        posy: Double,
        chasangle: Double
    ): IShape {
        // chasangle is not used; length 1.2 and width 0.8 give half side 0.6, so the square spans
        // posx±0.6 and posy±0.6.
        val shape = robotinfo.chasLength.coerceAtLeast(robotinfo.chasWidth).let {
            it / 2
        }.let {
            RectangleShape(
                posx - it, posx + it,
                posy + it, posy - it
            )
        }
        return shape
    }

    override fun rectangle(
        robotinfo: RobotInfo,
        x0: Double,
        y0: Double,
        dst: PointModel,
        sideMove: Boolean
    ): IShape {
        val left = x0.coerceAtMost(dst.x)
        val right = x0.coerceAtLeast(dst.x)
        val top = y0.coerceAtLeast(dst.y)
        val bottom = y0.coerceAtMost(dst.y)
        // Bounding box of the start and dst points grown on every side by half the larger chassis
        // dimension; sideMove is not used.
        val coe = robotinfo.chasLength.coerceAtLeast(robotinfo.chasWidth) / 2
        val shape = RectangleShape(left - coe, right + coe, top + coe, bottom - coe)
        return shape
    }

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
        // Moves of at most 0.02 on both axes are treated as standing still, so a fixed safety
        // circle at dst is returned instead.
        if (abs(srcx - dst.x) <= 0.02 && abs(srcy - dst.y) <= 0.02) {
            return CircleShape(dst.x, dst.y, MIN_SAFE_DIST)
        }
        var chaslen = robotinfo.chasLength
        var chaswid = robotinfo.chasWidth
        // Half the chassis diagonal, e.g. 1.2 by 0.8 gives sqrt(2.08)/2 ≈ 0.721, used to pad the
        // path box.
        val radius = Math.sqrt(chaslen.pow(2) + chaswid.pow(2)) / 2
        var shape: IShape
        if (!timedflag) {
            val tr = RectangleShape(
                minOf(
                    srcx,
                    dst.x
                ) - radius,
                maxOf(srcx, dst.x) + radius,
                maxOf(
                    srcy,
                    dst.y
                ) + radius,
                minOf(srcy, dst.y) - radius
            )

            // When rotating, a circle of the robot's minradius at dst is added so the turn area is
            // covered as well as the straight segment.
            if (rotateflag) {
                val tc = CircleShape(dst.x, dst.y, robotinfo.minradius())
                shape = CompositeShape(listOf(tr, tc))
            } else {
                shape = tr
            }
        } else {
            // The timed variant ignores rotateflag and passes the offsets, the padding radius and
            // v0 to TimedRectangle.bypath, along with the constants 1.0 and 0.15.
            shape = TimedRectangle.bypath(
                timeoffset, millisoffset,
                srcx, srcy, dst.x, dst.y, radius, 1.0, 0.15,
                v0
            )
        }
        return shape
    }
}
