package com.galsatec.agvserver.server.downstream

import com.galsatec.agvserver.message.common.ErrorCode

/**
 * 返回消息过滤器
 */
interface IDownstreamFilter {
    /**
     * 过滤
     */
    fun filter(context: DownstreamContext): ErrorCode
}
