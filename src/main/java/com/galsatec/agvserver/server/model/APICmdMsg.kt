package com.galsatec.agvserver.server.model

import com.galsatec.agvserver.message.common.CommonHeader

/**
 * api请求数据
 */
data class APICmdMsg(
    /**API地址*/
    val path: String,
    /**协议头*/
    val header: CommonHeader,
    /**请求数据*/
    val message: String,
)
