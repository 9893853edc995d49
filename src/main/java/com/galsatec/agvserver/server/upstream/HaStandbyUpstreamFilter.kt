/*
 * Rejects every upstream message with ServiceUnavailable and a retry hint while BootService
 * reports that side effects are not allowed; otherwise it returns Continue.
 */
package com.galsatec.agvserver.server.upstream

import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.agvserver.server.boot.BootService

/**
 * HA 主备切换上行过滤器。
 *
 * 不允许产生副作用时拒绝上行请求。
 */
object HaStandbyUpstreamFilter : IUpstreamFilter {
    override fun run() {}

    override fun filter(context: UpstreamContext): ErrorCode {
        if (BootService.sideEffectAllowed()) {
            return ErrorCode.Continue
        }
        context.hint = "系统主备切换中，请稍后重试"
        return ErrorCode.ServiceUnavailable
    }
}
