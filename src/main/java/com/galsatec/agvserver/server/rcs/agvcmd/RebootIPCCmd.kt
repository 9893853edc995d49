/*
 * Carries no payload fields; cmdno defaults to the creation time in milliseconds and is kept out
 * of Gson output by @Transient.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

data class RebootIPCCmd (
    @Transient var cmdno: Long = System.currentTimeMillis()) : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "reboot-ipc"
    }

    override fun toString(): String {
        return "RebootIPCCmd(TaskNo=${taskNo}, cmdno=$cmdno)"
    }
}
