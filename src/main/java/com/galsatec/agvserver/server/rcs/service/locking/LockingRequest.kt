/*
 * Pairs a robot id with a changeable list of point ids.
 */
package com.galsatec.agvserver.server.rcs.service.locking

data class LockingRequest(
    val robotId: Long,
    var pointList: List<Long>
)
