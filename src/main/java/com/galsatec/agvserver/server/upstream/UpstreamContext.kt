package com.galsatec.agvserver.server.upstream

import com.galsatec.agvserver.message.common.CommonHeader
import com.google.gson.JsonObject

/**
 * 上行上下文。
 * 记录上行过滤过程数据跟踪上下文，主要是解析过的数据；
 * peerID、sn 为实例参数；
 * message 为基础信息；
 * json 是解析了的 Header + Body；
 * header 是解析过的来自AGV的消息头；
 * hint 为过滤器给出的提示信息；
 */
data class UpstreamContext(
    val basePath: String = "/",
    val peerID: String,
    val sn: Long,
    val message: String,

    /** 完整的上行消息的Json格式，里面可以包含Header和Body等。*/
    var json: JsonObject? = null,
    var header: CommonHeader? = null,
    var hint: String? = null,
    var topic: String? = null,
)
