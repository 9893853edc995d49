/*
 * Pairs a denied upstream message with its error code and an optional hint.
 */
package com.galsatec.agvserver.server.model

import com.galsatec.agvserver.message.common.ErrorCode

data class UpstreamDeniedMsg(
    val src: PeerUpstreamMsg,
    val code: ErrorCode,
    val hint: String? = null
)
