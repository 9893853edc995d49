/*
 * A timed-space constraint on one agent, marked positive or not. EmptyConstraint is a shared
 * placeholder with agent -1, an empty space and timestep 0. Its positive always reads true and
 * ignores writes, and its copy returns itself.
 */
package com.galsatec.agvserver.server.rcs.realsta

interface IRealConstraint {
    val agent: Int
    val space: TimedSpace
    val timestep: Double
    var positive: Boolean

    fun copy(): IRealConstraint

    companion object {
        val EmptyConstraint = object : IRealConstraint {
            override val agent: Int
                get() = -1
            override val space: TimedSpace
                get() = TimedSpace.getEmpty()
            override val timestep: Double
                get() = 0.0
            override var positive: Boolean
                get() = true
                set(b) {}

            override fun copy(): IRealConstraint {
                return this
            }
        }
    }
}
