/*
 * Last filter in the chain: it claims replies to requests on the agv_ws path and raises them on
 * the event bus as WebSocket responses.
 */
package com.galsatec.agvserver.server.downstream

import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.model.WebSocketPaths
import com.galsatec.agvserver.server.model.WebSocketResponseMsg

/**
 * WebSocket 返回消息过滤器
 */
object WebSocketResponseFilter : IDownstreamFilter {
    /**
     * 过滤
     */
    override fun filter(context: DownstreamContext): ErrorCode {
        // Other base paths return Continue, so the service logs the reply as ignored.
        if (!WS_PATH_LIST.contains(context.msg.request.basePath)) return ErrorCode.Continue
        EventBusService.raise(WebSocketResponseMsg(context.msg))
        return ErrorCode.Accepted
    }

    private val WS_PATH_LIST = listOf(WebSocketPaths.v1.agv_ws.path)
}
