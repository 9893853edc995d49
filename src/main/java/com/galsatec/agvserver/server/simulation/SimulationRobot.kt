/*
 * Simulated robot whose info, state and movement flags are shared across threads through volatile
 * fields.
 */
package com.galsatec.agvserver.server.simulation

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState

/**
 * 仿真机器人
 */
data class SimulationRobot(
	var info    : RobotInfo,
	@Volatile
	var state   : RobotState,
) {
	@Volatile
	var cancelForwardBackward = false
	@Volatile
	var blockedByRadar = false
	@Volatile
	var move   : MoveTask? = null

	/**
	 * The action mutates a clone under the robot's lock, then one volatile write swaps it in, so
	 * readers see the old or new state object.
	 */
	fun update(action: (state: RobotState) -> Unit): SimulationRobot {
		synchronized(this) {
			val cloned = this.state.clone()
			action(cloned)
			this.state = cloned
		}
		return this
	}
}
