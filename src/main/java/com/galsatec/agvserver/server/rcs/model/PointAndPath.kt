/*
 * Pairs a point with its path list; empty always returns the same shared instance built from both
 * empty values.
 */
package com.galsatec.agvserver.server.rcs.model

data class PointAndPath(
    val point : PointModel,
    val pathlist : PathListModel) {
    companion object {
        private val Empty = PointAndPath(PointModel.gEmptyPoint, PathListModel.empty)

        val empty: PointAndPath
            get() = Empty
    }
}
