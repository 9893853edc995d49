/*
 * Pairs an error code with an optional response body that can be reassigned.
 */
package com.galsatec.agvserver.server.api

import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.agvserver.message.common.ResponseBase

data class APIResult(
    val code: ErrorCode,
    var response: ResponseBase? = null,
)
