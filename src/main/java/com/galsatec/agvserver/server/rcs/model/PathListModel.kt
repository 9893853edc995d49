/*
 * Represents a route as an ordered chain of paths. Its weight and point sequence are computed once
 * at construction. It can be built from consecutive points, cut at a point, or costed with turn
 * penalties. The shared empty instance stands for a missing or failed route.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.agvserver.server.rcs.PointHelper

data class PathListModel(
    val pathList: List<PathModel>) {

    val src = pathList.firstOrNull()
    val dst = pathList.lastOrNull()

    /**
     * Compares by identity, so only the shared empty instance counts as empty, not any other model
     * with an empty list.
     */
    fun isEmpty(): Boolean {
        return this === empty
    }

    fun isNotEmpty(): Boolean {
        return !isEmpty()
    }

    /**
     * For paths A→B, B→C, C→D and pointId C, this returns A→B, B→C. It returns null when no path
     * arrives at pointId.
     */
    fun subPathList(pointId: Long): PathListModel? {
        val index = pathList.indexOfFirst {
            it.dst.pointId == pointId
        }
        return if (index >= 0) {
            val sub = pathList.take(index + 1)
            PathListModel(sub)
        } else {
            null
        }
    }

    val weight = pathList.let {
        it.sumOf { model -> model.weight }
    }

    /**
     * Takes each path's source, then appends the final destination unless it repeats the last
     * source. For example, A→B, B→C gives [A,B,C], and a single A→A gives [A].
     */
    val pointList: List<PointModel> = if (pathList.isEmpty()) {
        emptyList()
    } else {
        val list = pathList.map { it.src }.toMutableList()
        pathList.lastOrNull()?.dst?.let { dst ->
            list.lastOrNull()?.takeIf {
                it.pointId == dst.pointId
            } ?: list.add(dst)
        }
        list
    }

    /**
     * Adds 6.0 for each path whose heading is more than 10 degrees from the current heading,
     * checked forward or reversed, and then follows that path's heading. For example, starting at
     * 0° with a forward path at 90°, it adds 6 and the heading becomes 90.
     */
    fun weightByAngle(angle: Double): Double {
        var currentangle = angle
        val maxanglemiss = 10.0
        var totalweight = 0.0
        for (path in pathList) {
            totalweight += path.weight
            if (path.src.pointId == path.dst.pointId || path.sideMove()) {
                continue
            }
            if (path.forwardFlag && Math.abs(
                    PointHelper.getInterAngle(currentangle, path.angle))
                <= maxanglemiss) {
                continue
            }
            if (path.backwardFlag && Math.abs(
                    PointHelper.getInterAngle(currentangle + 180, path.angle))
                <= maxanglemiss) {
                continue
            }
            totalweight += 6.0
            if (path.forwardFlag) {
                currentangle = path.angle
            } else if (path.backwardFlag) {
                currentangle = PointHelper.normalize_degree_0to360(path.angle + 180)
            }
        }
        return totalweight
    }

    companion object {
        /**
         * Returns empty for fewer than two points, or when any consecutive pair has no connecting
         * leaving path.
         */
        fun ofPointList(pointList: List<PointModel>): PathListModel {
            if (pointList.size <= 1) {
                return empty
            } else {
                val pathList = mutableListOf<PathModel>()
                var point = pointList.first()
                for (i in 1 until pointList.size) {
                    val another = pointList[i]
                    val path = point.leavingPathList.find {
                        it.dst.pointId == another.pointId
                    }
                    if (path == null) {
                        return empty
                    }
                    pathList.add(path)
                    point = another
                }
                return PathListModel(pathList)
            }
        }

        val empty: PathListModel = PathListModel(emptyList())
    }
}
