/*
 * Scene scheduler whose only answered query is sceneid, returning the id given at construction.
 */
package com.galsatec.agvserver.server.rcs.service.planning

class FakeScheduler(val sceneid: Long) : ISceneScheduler {
    override fun sceneid(): Long = sceneid
    override fun register(agent: Agent) = TODO("Not yet implemented")
    override fun dispose() = TODO("Not yet implemented")
}
