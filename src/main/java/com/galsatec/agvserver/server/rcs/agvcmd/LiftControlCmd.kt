package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

/*
Cwh_Command:
{"TaskNo":, "Cmd":, "Check":, "ShelveCode":"", }
*/

data class LiftControlCmd(val Cmd: Int, val Check: Int, val ShelveCode: String,
                          @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    override fun toString(): String {
        return "LiftControlCmd(TaskNo=$taskNo, Cmd=$Cmd, Check=$Check, ShelveCode='$ShelveCode')"
    }

    companion object {
        val PREFIX = "lift-control"
        /**
         * Cmd value for lifting a shelf; PUTDOWN is the matching value for setting it down.
         */
        val TAKEUP = 1
        /**
         * Readable anywhere but assignable only inside this class, unlike the constant TAKEUP.
         */
        var PUTDOWN = 0
            private set
    }
}
