/*
 * Every field defaults to zero or null, so the response can be built without arguments.
 */
package com.galsatec.agvserver.server.outerplanner

data class PlanningResponse (
    var code: Int = 0,
    var message:String?= null,
    var timestamp:Long = 0,
    var agentId: Int = 0,
    var result: AgentAction ?= null,
    var stops: MutableList<Int> ?= null,
    var pointList: MutableList<Long> ?= null
)
