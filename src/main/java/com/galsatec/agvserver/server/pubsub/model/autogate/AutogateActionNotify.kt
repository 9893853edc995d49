/*
 * Message giving a gate number, an AutogateConstant action code that defaults to ACTION_STATUS,
 * and the time it was built.
 */
package com.galsatec.agvserver.server.pubsub.model.autogate

import com.galsatec.common.Helpers

data class AutogateActionNotify(
        var gateno: Int = 0,
        var action: Int = AutogateConstant.ACTION_STATUS,
        var time: Long = Helpers.now()
)
