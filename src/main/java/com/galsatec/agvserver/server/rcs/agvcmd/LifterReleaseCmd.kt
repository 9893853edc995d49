package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

/*
Cwh_Command:
{"LifterX":0, "LifterY":0, "LifterOrientation":0, "BoxList":[], "TaskNo":}
*/

data class LifterReleaseCmd(val LifterX: Double,
                            val LifterY: Double,
                            val LifterOrientation: Int,
                            val BoxList: List<String>,
                            @Transient var cmdno: Long = System.currentTimeMillis()
) : RcsCmdBase(cmdno, PREFIX) {
    /**
     * BoxList prints as a list, so an empty list logs as [].
     */
    override fun toString(): String {
        return "LifterReleaseCmd(TaskNo=$taskNo, LifterX=$LifterX, LifterY=$LifterY," +
                " LifterOrientation=$LifterOrientation, BoxList=$BoxList)"
    }

    /**
     * Prefix passed to the base command alongside cmdno, which defaults to the creation time in
     * milliseconds.
     */
    companion object {
        val PREFIX = "lifter-release"
    }
}
