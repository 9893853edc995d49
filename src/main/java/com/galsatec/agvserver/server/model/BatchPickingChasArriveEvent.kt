/*
 * Event data naming a robot, a task and a location, each by Long id.
 */
package com.galsatec.agvserver.server.model

data class BatchPickingChasArriveEvent(
    val robotId: Long,
    val taskId: Long,
    val locationId: Long
)
