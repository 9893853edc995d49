/*
 * Carries an inbound request to cancel one task id, with a caller defaulting to rcs and a result
 * that starts unsuccessful.
 */
package com.galsatec.agvserver.server.rcs.inbound

import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.model.ResultData

data class CancelTaskRequest(
    val taskid: Long
) {
    /**
     * Declared in the body, so caller and result are left out of the data class equals, hashCode
     * and copy.
     */
    var caller: SystemCaller = SystemCaller.rcs
    var result: ResultData = ResultData(false, null)

    override fun toString(): String {
        return "CancelTaskRequest(taskid=$taskid)"
    }
}
