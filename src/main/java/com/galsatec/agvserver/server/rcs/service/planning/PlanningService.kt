/*
 * Plans a robot's route across a scene and reserves the area it sweeps before handing the route
 * back. plan asks the A* planner for a point sequence, turns it into shapes and tries to lock them
 * in the scene's collision service. When the lock fails, it excludes the path into the first
 * conflicting point, sleeps and replans with the larger exclusion set, returning null once no
 * route is found. After a successful lock, firstturning and pathlist cut the point list down to
 * path segments ending at the first sharp heading change. visitnearpoints is a separate best-first
 * search for the nearest point that meets a predicate.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.agvserver.server.constant.RCSOptions
import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.astar.AStarPathPlanning
import com.galsatec.agvserver.server.rcs.collision.CollisionService
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.objects.Mutable

import java.util.PriorityQueue

import kotlin.math.roundToInt

object PlanningService {
    /**
     * Writes to the robot Influx table, keyed by robot id and this object's class name.
     */
    private fun info(robotid: Long, method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotid, this.javaClass.simpleName, method, msg)
    }

    /**
     * Blocks the calling thread, sleeping 500 ms per failed lock, until either the planner returns
     * no points or the lock succeeds.
     */
    fun plan(scene: SceneModel, robot: SmartAgv2403, from: PointModel, to: PointModel): List<PathModel>? {
        planLog("scene=${scene.info.sceneId}/${scene.info.sceneName}, robot=${robot.robotId}/${robot.info.robotName}, from=${from.pointId}, to=${to.pointId}")

        val cs = robot.chasangle()
        // The planner gets the heading rounded to whole degrees, while the shapes below use the
        // unrounded cs.
        val chasangle = cs.roundToInt()
        var excludedpathset = mutableSetOf<Long>()
        while (true) {
            val pointlist = AStarPathPlanning.find(scene, from.pointId, to.pointId, chasangle, excludedpathset).mapNotNull{ scene.pointOf(it.toLong()) }
            val s = excludedpathset.joinToString()
            planLog("excludedpathset=$s, pointlist=${pointlist.map { it.pointId }}")
            if (pointlist.isEmpty()) {
                return null
            }

            val key = "shapebypath ${from.pointId} to ${pointlist.map { it.pointId }}"
            val shapelist = CollisionService.shapebypath(robot.info, from, pointlist, cs)
            val collisions = CollisionService.of(scene.info.sceneId)
            // All shapes are locked together as one composite under a key naming the start and the
            // full route.
            val ret = collisions.lock(robot.robotId, CollisionService.gDefaultZone, key, CompositeShape(shapelist.toMutableList()))
            if (ret) {
                planLog("scene=${scene.info.sceneId}/${scene.info.sceneName}, robot=${robot.robotId}/${robot.info.robotName}, path=${pointlist.map { it.pointId }}")
                // The whole route was locked, but only the leg up to the first turning point is
                // returned.
                val t = firstturning(from, pointlist)
                return pathlist(from, t, pointlist)
            } else {
                val conflictshape = shapelist.firstOrNull {
                    !(robot.collisionlockable(it))
                }
                assert(conflictshape != null)
                // Picks the first point, other than the start, that lies inside the shape the
                // robot could not lock.
                val i = pointlist.indexOfFirst {
                    it.pointId != from.pointId && conflictshape!!.contains(it.x, it.y)
                }
                assert(i >= 0)

                val pt = pointlist[i]
                // Exclude the path leading into the conflicting point, then wait and replan
                if (i == 0) {
                    // A conflict at index 0 means the route did not begin at the start, so the
                    // segment from the start to that point is excluded by its key.
                    excludedpathset.add(PathModel.longkeyof(from.pointId, pt.pointId))
                } else {
                    val srcpoint = pointlist[i - 1]
                    val path = srcpoint.leavingPathList.first {
                        it.dst === pt
                    }
                    excludedpathset.add(path.longkey)
                }

                Thread.sleep(500)
            }
        }
    }
    /**
     * Walks consecutive point pairs and takes the leaving path whose destination matches; a
     * leading copy of from is skipped. For example, from A, list [A,B,C,D] and to C give A→B and
     * B→C.
     */
    fun pathlist(from: PointModel, to: PointModel, pointlist: List<PointModel>) : List<PathModel> {
        assert(pointlist.isNotEmpty())
        val i = if (pointlist.first().pointId == from.pointId) 1 else 0
        val pathlist = mutableListOf<PathModel>()
        var src = from
        for ( dst in pointlist.subList(i, pointlist.size)) {
            val path = src.leavingPathList.firstOrNull { it.dst.pointId == dst.pointId }
            assert(path != null) {"none path from ${src.pointId} to ${dst.pointId}"}
            pathlist.add(path!!)

            if ( dst.pointId == to.pointId) {
                break
            }

            src = dst
        }
        assert(pathlist.isNotEmpty())
        return pathlist
    }
    /**
     * Keeps the heading of the first segment, not the previous one, as a0 and returns the end of
     * the first later segment that deviates by at least MaxAngle. It returns from when the list is
     * empty, holds only from, or does not start with from, and returns the last point if no
     * segment deviates.
     */
    fun firstturning(from: PointModel, pointlist: List<PointModel>): PointModel {
        if (pointlist.isEmpty()) {
            return from
        }
        val fromidx = pointlist.indexOfFirst { it.pointId != from.pointId }
        if ( fromidx <= 0) {
            return from
        }

        var firstpoint = true
        var a0 = 0.0
        var p0 = from

        for ( p in pointlist.subList(fromidx, pointlist.size)) {
            val a1 = angle(p0, p)
            if ( firstpoint ) {
                a0 = a1
                firstpoint = false
                p0 = p
            } else {
                if (PointHelper.absdeltaangle(a0, a1) >= RobotTolerance.MaxAngle.value) {
                    return p
                }
                p0 = p
            }
        }

        return pointlist.last()
    }
    /**
     * Heading from one point to the other, normalised to 0–360 degrees.
     */
    fun angle(from: PointModel, to: PointModel): Double {
        return PointHelper.normalize_degree_0to360(PointHelper.getP2PAngle(from.x, from.y, to.x, to.y))
    }
    /**
     * Returns a fixed 4 whatever the arguments are.
     */
    fun getrotateduration(chasangle: Double, from: PointModel, to: PointModel): Long {
        return 4
    }
    /**
     * Searches in order of accumulated path weight, breaking ties by pointId. The start point
     * itself is never passed to pointchecker. The search stops with null once maxpoints points
     * have been visited or the queue is empty.
     */
    fun visitnearpoints(scene: SceneModel, from: PointModel, maxpoints: Int = RCSOptions.MAXNEARPOINTS, pointchecker: (PointModel) -> Boolean) : PointModel? {
        val candidates = PriorityQueue<NearNode>(compareBy(NearNode::weight).thenBy { it.point.pointId })
        val visitedset = mutableSetOf<Long>()
        // Marks the node visited and queues its unvisited neighbours with accumulated weight
        fun visit(n: NearNode) {
            if ( visitedset.contains(n.point.pointId)) {
                return
            }

            visitedset.add(n.point.pointId)

            val list = n.point.leavingPathList.filterNot { visitedset.contains(it.dst.pointId) }.map { NearNode(it.dst, n.weight + it.weight) }
            candidates.addAll(list)
        }

        visit(NearNode(from, 0.0))

        val result = Mutable<PointModel?>(null)
        while (candidates.isNotEmpty()) {
            val n = candidates.poll()
            if (pointchecker(n.point)) {
                result.value = n.point
                break
            } else {
                visit(n)
                if (visitedset.size >= maxpoints) {
                    break
                }
            }
        }
        return result.value
    }
    private fun planLog(msg: Any?) {
        // Logging is currently disabled
    }
    data class AvoidingPoint(val point: PointModel, val chasangle: Double, val shapelist: List<IShape>)
    /**
     * Queue entry pairing a point with its summed path weight from the search start.
     */
    data class NearNode(val point: PointModel, val weight: Double)
    const val CHASVMAX = 1.0 // m/s
    const val CHASVACC = 0.15 // m/s^2
}
