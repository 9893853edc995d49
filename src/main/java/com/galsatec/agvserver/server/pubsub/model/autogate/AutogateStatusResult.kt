/*
 * Reports a gate's state as a STATUS_* code. The status defaults to 0, which matches no defined
 * code, and the time defaults to creation time.
 */
package com.galsatec.agvserver.server.pubsub.model.autogate

import com.galsatec.common.Helpers

data class AutogateStatusResult(
        var gateno: Int = 0,
        // AutogateConstant.STATUS_*
        var status: Int = 0,
        var time: Long = Helpers.now()
)
