package com.galsatec.agvserver.server.rcs.collision

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.collision.v1.CollisionManagerV1
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.common.objects.Mutable
import java.util.LinkedList

/**
 * Manage collision detection.
 *
 */
interface ICollisionManager {
    /* Locking-state */
    /**
     * Generate lock key.
     */
    fun lockingkey(robotId: Long, zoneid: Int): String

    /**
     * Lock the shape at specific zone.
     *
     * @param robotId id of robot
     * @param zoneid id of zone
     * @param key locking key for lock
     * @param shape shape to lock
     * @return true if locked
     */
    fun lock(robotId: Long, zoneid: Int, key: String, shape: IShape): Boolean

    /**
     * Lock the static point.
     */
    fun locking(robotId: Long, zoneid: Int, x: Double, y: Double): Boolean

    /**
     * Lock the locking-shape.
     */
    fun locking(robotId: Long, zoneid: Int, other: IShape): Boolean

    /**
     * Test whether the specific shape can be locked.
     *
     */
    fun lockable(robotId: Long, zoneid: Int, shape: IShape): Boolean

    /**
     * Release the locking-shape.
     *
     * @param robotId robot-id to release
     */
    fun release(robotId: Long)

    /**
     * Obtain the blockers which lock the shape area.
     */
    fun getblockers(robotid: Long, zoneid: Int, shape: IShape): List<Long>

    /**
     * Obtain the blockers which locking the target path area.
     */
    fun getblockers(robotid: Long, zoneid: Int, shapelist: List<IShape>): List<Long>
    /* Locking-state */

    /**
     * Create the circle shape
     */
    fun createCircleShape(x: Double, y: Double, radius: Double): IShape

    /**
     * Create chas (static) at pos
     */
    fun staticchas(robotinfo: RobotInfo, posx: Double, posy: Double, chasangle: Double): IShape

    /**
     * Create rectangle shape.
     *
     * @param robotinfo The specific robot.
     * @param dst Destination from current position.
     * @param x0 Start x
     * @param y0 Start y
     */
    fun rectangle(robotinfo: RobotInfo, x0: Double, y0: Double, dst: PointModel, sideMove: Boolean = false): IShape


    /**
     * Create shape by path estimation.
     *
     * @param robotinfo The specific robot.
     * @param millisoffset offset of millis, boosting the time-based shape
     * @param timedflag whether to enable time-based shape
     * @param srcx Source x
     * @param srcy Source y
     * @param dst Destination from current position.
     * @param v0 current velocity of agv
     * @param rotateflag whether to add rotation time, if true, t = chastime + turningangle / anglespeed
     */
    fun shapebypath(robotinfo: RobotInfo, timeoffset: Mutable<Long>, millisoffset: Long, timedflag: Boolean,
                    srcx: Double, srcy: Double, dst: PointModel, v0: Double,
                    rotateflag: Boolean = false, sideMove: Boolean = false): IShape

    /**
     * Get covered points located in the shape area.
     */
    fun getCoveredPoints(scene: SceneModel, shape: IShape): List<PointModel> {
        // Scans every point of the scene on each call, so the cost grows with the map size, not
        // the shape size; an empty shape yields no points.
        return scene.pointMap.values.filter { shape.contains(it.x, it.y) }
    }

    /**
     * Obtain the locking-shape of the robot at specific zone.
     */
    fun getLockingShape(robotId: Long, zoneid: Int): IShape?

    /**
     * Calculate safe points around the shape extension area.
     */
    fun getSafePointsAround(scene: SceneModel, shape: IShape, saferadius: Double): List<PointModel> {
        // Covered points seed the search; if none are covered the queue starts empty and no safe
        // point is returned.
        val coverList = getCoveredPoints(scene, shape)
        // Holds every point already known to lie inside or too near the shape; a point in this map
        // is never visited twice, which keeps the walk finite on cyclic graphs.
        val nearMap = mutableMapOf<Long, PointModel>()
        coverList.forEach { p -> nearMap[p.pointId] = p }
        val safeMap = mutableMapOf<Long, PointModel>()

        // Breadth-first walk outward along paths in both directions, growing only through points
        // whose safety circle still touches the shape.
        val searchQueue = LinkedList(coverList)
        while (!searchQueue.isEmpty()) {
            val p = searchQueue.poll()
            p.comingPathList.forEach { path ->
                checkPoint(nearMap, saferadius, shape, searchQueue, safeMap, path.src)
            }
            p.leavingPathList.forEach { path ->
                checkPoint(nearMap, saferadius, shape, searchQueue, safeMap, path.dst)
            }
        }

        // Result holds the first ring of points whose circle clears the shape, each reached from a
        // near point by one path.
        return safeMap.values.toList()
    }

    private fun checkPoint(
        nearMap: MutableMap<Long, PointModel>,
        saferadius: Double,
        shape: IShape,
        searchQueue: LinkedList<PointModel>,
        safeMap: MutableMap<Long, PointModel>,
        pt: PointModel
    ) {
        // Points already near (or covered) stop here; a point already in the safe map is checked
        // again but only overwritten with itself.
        if (nearMap.containsKey(pt.pointId))
            return

        // explore new point
        val circle = createCircleShape(pt.x, pt.y, saferadius)
        // A point whose circle of saferadius touches the shape is not safe and is expanded
        // further; otherwise it ends the walk on that branch.
        if (shape.intersects(circle)) {
            nearMap[pt.pointId] = pt
            searchQueue.offer(pt)
        } else {
            safeMap[pt.pointId] = pt
        }
    }

    /**
     * Identity test against the shared empty instance, not a structural check.
     */
    val isEmpty get() = this === empty

    companion object {
        /**
         * Chassis speed limit and acceleration shared by callers; units follow the metre and
         * second units used by Movement.
         */
        const val CHASVMAX = 1.0
        const val CHASVACC = 0.15

        /**
         * Empty collision-manager.
         */
        val empty = CollisionManagerV1(0L)
    }
}
