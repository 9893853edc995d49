/*
 * Wraps SimulationRobotService.handleSceneModelReloadedEvent, bound to one service instance, as a
 * one-argument function; invoke casts the stored receiver back and forwards the event.
 */
package com.galsatec.agvserver.server.simulation

import com.galsatec.agvserver.server.event.SceneModelReloadedEvent

internal class SimulationRobotServiceAfterRunThen100HookSystemEvents1(receiver: SimulationRobotService) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, SimulationRobotService::class.java, "handleSceneModelReloadedEvent", "handleSceneModelReloadedEvent(Lcom/galsatec/agvserver/server/event/SceneModelReloadedEvent;)V", 0), Function1<SceneModelReloadedEvent, Any?> {
	override fun invoke(p1: SceneModelReloadedEvent) {
		(receiver as SimulationRobotService).handleSceneModelReloadedEvent(p1)
	}
}
