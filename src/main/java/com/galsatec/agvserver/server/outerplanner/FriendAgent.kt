/*
 * Describes another agent by its ids, position, goal and heading, with empty points by default.
 */
package com.galsatec.agvserver.server.outerplanner

data class FriendAgent(
    var agent_id: Int = 0,
    var model_id: Int = 0,
    var position: PointXY = PointXY.empty(),
    var goal: PointXY = PointXY.empty(),
    var heading: Double = 0.0
)
