/*
 * Collects a search's plan, push and pop counts, and visited point ids.
 */
package com.galsatec.agvserver.server.rcs.realsta

data class AStarResult(
    var plan: MovingPlan? = null,
    var pushnodes: Int = 0,
    var popnodes: Int = 0,
    val visitedpoints: MutableSet<Long> = linkedSetOf()
)
