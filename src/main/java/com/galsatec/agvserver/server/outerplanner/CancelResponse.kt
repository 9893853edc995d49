/*
 * Reports a cancel outcome as a numeric code, a success flag and an optional message.
 */
package com.galsatec.agvserver.server.outerplanner

data class CancelResponse(
    var code: Int = 0,
    var success: Boolean = false,
    var message: String? = null,
)
