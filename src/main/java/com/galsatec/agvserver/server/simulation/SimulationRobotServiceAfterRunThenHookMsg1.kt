/*
 * Wraps SimulationRobotService.handleRcsCmdMsg, bound to one service instance, as a Function1 that
 * forwards each RcsCmdMsg to it.
 */
package com.galsatec.agvserver.server.simulation

import com.galsatec.agvserver.server.model.RcsCmdMsg

internal class SimulationRobotServiceAfterRunThenHookMsg1(receiver: SimulationRobotService) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, SimulationRobotService::class.java, "handleRcsCmdMsg", "handleRcsCmdMsg(Lcom/galsatec/agvserver/server/model/RcsCmdMsg;)V", 0), Function1<RcsCmdMsg, Any?> {
	override fun invoke(p1: RcsCmdMsg) {
		(receiver as SimulationRobotService).handleRcsCmdMsg(p1)
	}
}
