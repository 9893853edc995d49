/*
 * Holds one agent's timed node list, renders it as text and finds the agent's state at a given
 * time, assuming timesteps ascend.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.common.strings.DoubleExtension.format

data class MovingPlan(
    val agent: Int,
    val nodelist: MutableList<RealAStarNode> = mutableListOf()
) {
    fun string(): String {
        return nodelist.joinToString("\n") {
            // A node's interval starts at its parent's timestep, or at 0.0 when it has no parent.
            val timefrom = it.parent?.timestep?.format(1) ?: "0.0"
            val timerange = "time=${timefrom}-${it.timestep.format(1)}"
            val dir = "dir=${it.dir.format(1)}"
            // This when covers every MovingFlag, so a new constant needs a branch here.
            when (it.flag) {
                MovingFlag.FORD, MovingFlag.BACK, MovingFlag.SIDE -> "${it.flag} to ${it.loc.pointId}($timerange $dir)"
                MovingFlag.WAIT, MovingFlag.INIT -> "${it.flag} at ${it.loc.pointId}($timerange $dir)"
                MovingFlag.ROTA -> "${it.flag} at ${it.loc.pointId}($timerange $dir)"
            }
        }
    }

    fun getagentstate(time: Double): AgentState? {
        if (nodelist.isEmpty())
            return null
        val last = nodelist.last()
        // Times at or before zero give the first node, and times at or past the end give the last
        // node.
        if (time <= 0.0)
            return AgentState.fromastarnode(nodelist.first(), 0.0)
        if (time >= last.timestep)
            return AgentState.fromastarnode(last, last.timestep)
        // Picks the step in progress: timesteps 0, 2, 5 and time 3 give the node at 5, reported at
        // time 3.
        val node = nodelist.first { it.timestep > time }
        return AgentState.fromastarnode(node, time)
    }
}
