/*
 * Turns an IBOX link state change into a link error entry.
 */
package com.galsatec.agvserver.server.alertcenter.planning

/**
 * IBOX 链接状态变化事件。
 */
data class IBOXLinkingStateEvent(
    val robotid: Long,
    val online: Boolean,
    val host: String?,
    val port: Int = 0,
) {
    /**
     * The key is host and port; a null host with the default port gives null:0.
     */
    fun toError(): ErrorEntryState =
        ErrorEntryState(
            error = PlanningErrors.IBOXLinkError,
            key = "$host:$port",
        )
}
