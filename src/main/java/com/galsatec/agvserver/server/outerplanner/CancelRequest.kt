/*
 * Carries the scene, agent and model ids and an optional agent state for a cancel.
 */
package com.galsatec.agvserver.server.outerplanner

data class CancelRequest (
    var scene_id: Long = 0,
    var agent_id: Long = 0,
    var model_id: Long = 0,
    var state: AgentState? = null,
)
