/*
 * Records which two agents and timed spaces collided and at what timestep. The agent ids are
 * mutable, and string prints the timestep to one decimal.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.common.strings.DoubleExtension.format

data class TimedSpaceCollision(override var agent1: Int, override var agent2: Int,
                               override val space1: TimedSpace, override val space2: TimedSpace, override val timestep: Double) : IRealCollision {
    override fun string(): String {
        return "a1=${agent1},a2=${agent2},s1=${space1},s2=${space2},t=${timestep.format(1)}"
    }
}
