package com.galsatec.agvserver.server.model

import com.galsatec.agvserver.message.common.ResponseBase

/**
 * 点对点模式 下行消息
 */
data class PeerDownstreamMsg(
    val request: PeerUpstreamMsg,
    val response: ResponseBase
)
