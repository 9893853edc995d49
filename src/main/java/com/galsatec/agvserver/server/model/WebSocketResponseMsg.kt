/*
 * Wraps a downstream peer message as a WebSocket response.
 */
package com.galsatec.agvserver.server.model

data class WebSocketResponseMsg(
    val msg: PeerDownstreamMsg
)
