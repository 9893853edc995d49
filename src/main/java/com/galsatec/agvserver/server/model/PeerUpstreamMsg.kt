package com.galsatec.agvserver.server.model

/**
 * 点对点模式 上行消息
 */
data class PeerUpstreamMsg(
    /**api路径*/
    val basePath: String,
    /**终端ID*/
    val peerID: String,
    val sn: Long,
    /**请求数据*/
    val message: String,
)
