/*
 * Carries an error-reset request. Gson writes only the Option field under that key. The transient
 * cmdno defaults to the current epoch milliseconds and goes with PREFIX to RcsCmdBase.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

/*
System Task:{
    "Option": 0
}
*/

data class ErrorResetCmd(@SerializedName("Option") val option: Int = 0, @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    override fun toString(): String {
        return "ErrorResetCmd(TaskNo=$taskNo, Option=$option)"
    }

    /**
     * PREFIX is passed to the superclass constructor, so it lives in the companion and is ready
     * before any instance field is set.
     */
    companion object {
        val PREFIX = "error-reset"
    }
}
