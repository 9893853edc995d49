/*
 * Immutable wrapper around exactly one PeerDownstreamMsg, with no other fields.
 */
package com.galsatec.agvserver.server.model

data class RestfulResponseMsg(
    val msg: PeerDownstreamMsg,
)
