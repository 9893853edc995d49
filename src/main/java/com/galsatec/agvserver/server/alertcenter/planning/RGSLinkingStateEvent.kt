/*
 * Maps a link report to an RGSLinkError alert; a null host with port 0 renders "null:0".
 */
package com.galsatec.agvserver.server.alertcenter.planning

data class RGSLinkingStateEvent(val robotid: Long, val online: Boolean, val host: String?, val port: Int = 0) {
    fun toError() = ErrorEntryState(PlanningErrors.RGSLinkError, "$host:$port")
}
