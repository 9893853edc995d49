/*
 * Describes a collision between two agents' timed spaces at a timestep.
 */
package com.galsatec.agvserver.server.rcs.realsta

interface IRealCollision {
    var agent1: Int
    var agent2: Int
    val space1: TimedSpace
    val space2: TimedSpace
    val timestep: Double

    fun string(): String

}
