package com.galsatec.agvserver.server.dutystate

import com.galsatec.common.Helpers

/**
 * 等待时 复检日志
 */
data class RecheckLog (
    val passflag: Boolean,
    val timenanos: Long = Helpers.nanos()
)
