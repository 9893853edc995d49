/*
 * Judges a robot frozen from four values taken from each RobotState passed to set: task id,
 * position, chasTaskNo and liftTaskNo, each tracked by its own FrozenDetector.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.common.strings.DoubleExtension

class AgentFrozenDetector : IFrozenDetector {

    private val taskIdDetector = FrozenDetector<Long>()
    private val positionDetector = FrozenDetector<String>()
    private val chasTaskNoDetector = FrozenDetector<Long>()
    private val liftTaskNoDetector = FrozenDetector<Long>()

    fun set(state: RobotState) {
        taskIdDetector.set(state.taskid)
        // Both coordinates, each formatted with 2 as the digit argument, are joined into one
        // string and tracked as a single value.
        positionDetector.set(DoubleExtension.format(state.posX, 2) + "," + DoubleExtension.format(state.posY, 2))
        chasTaskNoDetector.set(state.chasTaskNo)
        liftTaskNoDetector.set(state.liftTaskNo)
    }

    override fun frozen(): Boolean {
        // The robot counts as frozen only when all four detectors report frozen.
        return arrayOf(taskIdDetector, positionDetector, chasTaskNoDetector, liftTaskNoDetector).all { it.frozen() }
    }
}
