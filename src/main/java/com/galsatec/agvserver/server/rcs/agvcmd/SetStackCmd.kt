package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

/**
 * [SetStackCmd] — stacking configuration sent to the AGV.
 *
 * @property StackingState List of stacking-state labels.
 * @property TaskNo Task number.
 */
data class SetStackCmd(
    val StackingState: List<String>,
    @Transient override var TaskNo: Long = System.currentTimeMillis()
) : RcsCmdBase(taskNo = TaskNo, commandPrefix = PREFIX) {

    override fun toString(): String {
        return "SetStackCmd(TaskNo=$TaskNo, StackingState=$StackingState)"
    }

    companion object {
        val PREFIX = "set-stack"
    }
}
