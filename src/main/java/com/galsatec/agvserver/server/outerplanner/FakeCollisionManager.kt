/*
 * Implements the collision manager as a stateless singleton that never blocks. Every lock, locking
 * and lockable check returns true, release does nothing, and both blocker queries return empty
 * lists. Only the circle, static chassis and straight-path builders do real work, wrapping
 * geometry from JtsShapeFactory in JtsShape. The timed path shape and the locking shape come back
 * as IShape.empty. Because nothing is stored, the calls may come in any order.
 */
package com.galsatec.agvserver.server.outerplanner

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.collision.ICollisionManager
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.common.objects.Mutable

object FakeCollisionManager : ICollisionManager {
    /**
     * The key is built only from the two ids, so robot 7 in zone 3 gives fake-key:7:3. The lock
     * method ignores the key.
     */
    override fun lockingkey(robotId: Long, zoneid: Int): String =
        "fake-key:$robotId:$zoneid"

    override fun lock(robotId: Long, zoneid: Int, key: String, shape: IShape): Boolean = true
    override fun locking(robotId: Long, zoneid: Int, x: Double, y: Double): Boolean = true
    override fun locking(robotId: Long, zoneid: Int, other: IShape): Boolean = true
    override fun lockable(robotId: Long, zoneid: Int, shape: IShape): Boolean = true
    override fun release(robotId: Long) {}
    override fun getblockers(robotid: Long, zoneid: Int, shape: IShape): List<Long> = emptyList()
    override fun getblockers(robotid: Long, zoneid: Int, shapelist: List<IShape>): List<Long> =
        emptyList()

    override fun createCircleShape(x: Double, y: Double, radius: Double): IShape =
        JtsShape(JtsShapeFactory.newcircle(x, y, radius))

    override fun staticchas(robotinfo: RobotInfo, posx: Double, posy: Double, chasangle: Double): IShape =
        JtsShape(JtsShapeFactory.newchas(robotinfo, posx, posy, chasangle))

    override fun rectangle(
        robotinfo: RobotInfo,
        x0: Double,
        y0: Double,
        dst: PointModel,
        sideMove: Boolean
    ): IShape =
        JtsShape(JtsShapeFactory.newpath(robotinfo, x0, y0, dst, null, sideMove))

    /**
     * The timeoffset value is never advanced, and all timing, speed and rotation arguments are
     * ignored.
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
    ): IShape = IShape.empty

    override fun getLockingShape(robotId: Long, zoneid: Int): IShape? = IShape.empty
}
