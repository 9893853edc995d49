/*
 * Holds one agent step. The action stays as text that Actions.of can parse.
 */
package com.galsatec.agvserver.server.outerplanner

data class AgentAction(
    var action: String = "NONE",
    var seconds: Double = 0.0,
    var waypoint: PointXY? = null,
    var targetHeading: Double = 0.0
)
