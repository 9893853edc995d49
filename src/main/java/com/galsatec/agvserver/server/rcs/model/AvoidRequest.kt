/*
 * Describes one robot asking another to clear a list of points, ranked by a string priority and
 * creation time, with a caller-supplied check for whether the request still applies.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.common.Helpers

data class AvoidRequest(
    val srcRobotId : Long,
    val dstRobotId: Long,
    val pointList: List<PointModel>,
    var priority : String,
    @Transient val fnValidate : (AvoidRequest) -> Boolean,
    val timestamp : Long = Helpers.now(),
    var done : Boolean = false
) {
    override fun toString(): String {
        return "AvoidRequest(srcRobotId=$srcRobotId, dstRobotId=$dstRobotId, priority=$priority, pointList=${pointList.map { it.pointId }})"
    }

    /**
     * Priorities compare as strings, so "1" beats "2"; on equal priority the newer request (larger
     * timestamp) wins.
     */
    fun isPrioryThan(other: AvoidRequest): Boolean {
        val lhs = this
        return when {
            lhs.priority < other.priority -> { true }
            (lhs.priority == other.priority) && (lhs.timestamp > other.timestamp) -> { true }
            else -> false
        }
    }
}
