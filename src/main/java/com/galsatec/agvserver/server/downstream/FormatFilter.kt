/*
 * Passes every context on unchanged by always returning Continue.
 */
package com.galsatec.agvserver.server.downstream

import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.common.Helpers

/**
 * 格式过滤器
 */
object FormatFilter : IDownstreamFilter {
    override fun filter(context: DownstreamContext): ErrorCode {
        return ErrorCode.Continue
    }

    private val iMaxContentLength = 32 * Helpers.KB
    /**
     * Matches paths of one to eleven slash-led segments, each one to twenty characters long.
     */
    private val regPath = "^/[\\w-_\\.]{1,20}(/[\\w-_\\.]{1,20}){0,10}$".toRegex()
}
