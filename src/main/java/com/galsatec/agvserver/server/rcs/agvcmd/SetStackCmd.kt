package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

/**
 * [SetStackCmd] — stacking configuration sent to the AGV.
 *
 * @property stackingState List of stacking-state labels.
 * @property cmdno Task number.
 */
data class SetStackCmd(
    @SerializedName("StackingState") val stackingState: List<String>,
    @Transient var cmdno: Long = System.currentTimeMillis()
) : RcsCmdBase(taskNo = cmdno, prefix = PREFIX) {

    override fun toString(): String {
        return "SetStackCmd(TaskNo=$taskNo, StackingState=$stackingState)"
    }

    companion object {
        val PREFIX = "set-stack"
    }
}
