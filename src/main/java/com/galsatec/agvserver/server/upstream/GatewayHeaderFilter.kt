/*
 * Stamps this instance's ID and the connection's sequence number onto the message header. It
 * writes them both into the raw JSON Header and into the parsed CommonHeader, so the two stay
 * consistent. Each write is skipped when its target is null, and the filter always returns
 * Continue.
 */
package com.galsatec.agvserver.server.upstream

import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.agvserver.server.core.InstanceIDService

/**
 * GateWay Header 拦截器
 */
object GatewayHeaderFilter : IUpstreamFilter {
    override fun run() {
    }

    override fun filter(context: UpstreamContext): ErrorCode {
        val gatewayID = InstanceIDService.id()

        // 把上下文的 sn 添加进RequestSN中
        val requestSN = context.sn

        // json is only set once FormatFilter has succeeded.
        val h = context.json?.getAsJsonObject("Header")

        h?.let {
            // 1. 给JsonObject形式的header增加正确的GatewayID和RequestSN
            h.addProperty("GatewayID", gatewayID)
            h.addProperty("RequestSN", requestSN)
        }

        context.header?.let { ch ->
            // 2. 给结构体header强覆盖GatewayID和RequestSN
            ch.gatewayID = gatewayID
            ch.requestSN = requestSN
        }
        return ErrorCode.Continue
    }
}
