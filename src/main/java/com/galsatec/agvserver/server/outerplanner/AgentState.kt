/*
 * Holds a mutable snapshot of one agent's pose, motion and goal. Every parameter has a default, so
 * Kotlin also generates a no-argument constructor. Priority and status are free strings that start
 * as low and IDLE.
 */
package com.galsatec.agvserver.server.outerplanner

data class AgentState(
    var timestamp: Long = 0L,
    var agentId: Int = 0,
    var modelId: Int = 0,
    var chassisLength: Double = 0.0,
    var chassisWidth: Double = 0.0,
    var priority: String = "low",
    var position: PointXY? = null,
    var goal: PointXY? = null,
    var status: String = "IDLE",
    var linearVelocity: Double = 0.0,
    var linearAcceleration: Double = 0.0,
    var waypoint: PointXY? = null,
    var angularVelocity: Double = 0.0,
    var angularAcceleration: Double = 0.0,
    var heading: Double = 0.0,
    var targetHeading: Double = 0.0
)
