/*
 * Claims replies to requests on the RESTful app path, raises them on the event bus as RESTful
 * responses, and lets all others pass.
 */
package com.galsatec.agvserver.server.downstream

import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.model.RestfulPaths
import com.galsatec.agvserver.server.model.RestfulResponseMsg

/**
 * RESTful 接口返回过滤器
 */
object RestfulResponseFilter : IDownstreamFilter {
    /**
     * 过滤
     */
    override fun filter(context: DownstreamContext): ErrorCode {
        // Any other base path continues to the next filter.
        if (!WS_PATH_LIST.contains(context.msg.request.basePath)) return ErrorCode.Continue
        EventBusService.raise(RestfulResponseMsg(context.msg))
        return ErrorCode.Accepted
    }

    private val WS_PATH_LIST = listOf(RestfulPaths.v1.app_rest.path)
}
