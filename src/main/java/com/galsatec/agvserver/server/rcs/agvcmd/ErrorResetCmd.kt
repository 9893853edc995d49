package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

/*
System Task:{
    "Option": 0
}
*/

data class ErrorResetCmd(val Option: Int = 0, @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    /**
     * Log form carries the task number and Option only; cmdno itself is never printed.
     */
    override fun toString(): String {
        return "ErrorResetCmd(TaskNo=$taskNo, Option=$Option)"
    }

    companion object {
        val PREFIX = "error-reset"
    }
}
