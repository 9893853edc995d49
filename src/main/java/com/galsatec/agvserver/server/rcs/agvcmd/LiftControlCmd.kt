/*
 * Describes a lift command whose Cmd, Check and ShelveCode fields Gson names explicitly. The
 * transient cmdno, the current epoch milliseconds unless given, is passed with PREFIX to
 * RcsCmdBase and kept out of the JSON.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

/*
Cwh_Command:
{"TaskNo":, "Cmd":, "Check":, "ShelveCode":"", }
*/

data class LiftControlCmd(@SerializedName("Cmd") val cmd: Int, @SerializedName("Check") val check: Int, @SerializedName("ShelveCode") val shelveCode: String,
                          @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    override fun toString(): String {
        return "LiftControlCmd(TaskNo=$taskNo, Cmd=$cmd, Check=$check, ShelveCode='$shelveCode')"
    }

    /**
     * TAKEUP holds 1 and PUTDOWN holds 0; both sit beside PREFIX in the companion.
     */
    companion object {
        val PREFIX = "lift-control"
        val TAKEUP = 1
        var PUTDOWN = 0
            private set
    }
}
