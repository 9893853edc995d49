/*
 * Holds a location, an optional path and a cost, and orders entries by cost alone, so a priority
 * queue yields the cheapest first.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel

data class RealHeuristics(
    val loc: PointModel,
    val path: PathModel?,
    val cost: Double
): Comparable<RealHeuristics> {
    override fun compareTo(other: RealHeuristics): Int {
        return cost.compareTo(other.cost)
    }
}
