/*
 * Holds a route as an ordered point list and derives its paths, weight and heading angles from it.
 * The entry and exit angles come from the graph paths that join the first two and last two
 * distinct points, and fall back to 0.0 when no such path exists. cut builds a shorter route
 * within a distance budget. A shared empty instance returns fixed values from every accessor.
 */
package com.galsatec.agvserver.server.rcs.schedule

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel

open class MergedPath(open val pointList: MutableList<PointModel> = arrayListOf()) {
    open val first: PointModel get() = pointList.first()
    open val last: PointModel get() = pointList.last()
    open val pathList: List<PathModel> get() = PointHelper.getPathListOfPointList(pointList)
    /**
     * This is the straight-line distance between the two ends, not the sum of the segments, so a
     * U-shaped route that ends near its start has a weight near zero.
     */
    open val weight: Double get() = PointHelper.getDistance(first.x, first.y, last.x, last.y)
    fun angle(): Double {
        val p1 = first
        val p2 = last
        return PointHelper.getP2PAngle(p1.x, p1.y, p2.x, p2.y)
    }
    fun comingAngle(): Double {
        val p0 = pointList.firstOrNull() ?: return 0.0
        // Repeated copies of the start point are skipped, so a route that begins with a duplicated
        // point still finds the next distinct point.
        val p1 = pointList.firstOrNull { it.pointId != p0.pointId } ?: return 0.0
        val path = p0.leavingPathList.firstOrNull { path -> path.dst.pointId == p1.pointId } ?: return 0.0
        return path.comingAngle()
    }
    fun leavingAngle(): Double {
        val p1 = pointList.lastOrNull() ?: return 0.0
        val p0 = pointList.lastOrNull { it.pointId != p1.pointId } ?: return 0.0
        val path = p1.comingPathList.firstOrNull { path -> path.src.pointId == p0.pointId } ?: return 0.0
        return path.leavingAngle()
    }
    /**
     * An empty path list fails all three checks.
     */
    fun isForwardAble():Boolean=pathList.isNotEmpty()&&pathList.none { it.sideMove() }&&pathList.all{it.forwardFlag}
    fun isBackwardAble():Boolean=pathList.isNotEmpty()&&pathList.none { it.sideMove() }&&pathList.all{it.backwardFlag}
    fun isSideAble():Boolean=pathList.isNotEmpty()&&pathList.all { it.sideMove() }
    fun cut(pos: PointModel, weight: Double): MergedPath {

        // a weight of 999 or more keeps the whole path
        if (weight >= 999.0) return this

        var w = 0.0
        val pl = arrayListOf<PointModel>()
        var last:PointModel = pos
        pl.add(last)
        for (p in this.pointList) {
            // The budget is checked before each step, so the last segment can overshoot it: with
            // weight 5 and segments of 3 and 4, both are kept, for a total of 7.
            if (w >= weight) break
            if(p.pointId==last.pointId)continue
            w += PointHelper.getPoint2PointDistance(last, p)
            last = p
            // A point already in the list is not added again, but last still moves to it for the
            // next distance.
            if(pl.none { it.pointId == last.pointId })pl.add(last)
        }
        return MergedPath(pl)
    }

    companion object {
        private val EmptyPath=object:MergedPath(){
            override val pointList: MutableList<PointModel>
                get()=ArrayList()
            override val first: PointModel
                get() = PointModel.gEmptyPoint
            override val last: PointModel
                get() = PointModel.gEmptyPoint
            override val pathList: List<PathModel>
                get() = emptyList()
            override val weight: Double
                get() = 0.0
        }
        val emptyPath: MergedPath
            get() = EmptyPath
    }
    /**
     * Both the shared empty instance and any route without points count as empty.
     */
    fun isEmpty()=this===EmptyPath||pointList.isEmpty()
    override fun toString(): String {
        return "MergedPath(pointList=${pointList.map { it.pointId }})"
    }
}
