/*
 * Per-scene scheduler contract: report the scene id, register agents and dispose.
 */
package com.galsatec.agvserver.server.rcs.service.planning

interface ISceneScheduler {
    fun sceneid(): Long
    fun register(agent: Agent)
    fun dispose()
}
