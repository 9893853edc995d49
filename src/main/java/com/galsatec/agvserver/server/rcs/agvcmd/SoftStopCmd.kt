package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

/**
 * [SoftStopCmd] — soft-stop robot.
 *
 * @property option `0` = stop; `1` = stop and free the robot.
 * @property cmdno Task number.
 */
data class SoftStopCmd(
    @SerializedName("Option") val option: Int = OPTION_STOP,
    @Transient var cmdno: Long = System.currentTimeMillis()
) : RcsCmdBase(cmdno, PREFIX) {

    /**
     * TaskNo and cmdno both print because cmdno is a var and may be reassigned after the base
     * class took its value.
     */
    override fun toString(): String {
        return "SoftStopCmd(TaskNo=$taskNo, Option=$option, cmdno=$cmdno)"
    }

    companion object {
        val PREFIX = "soft-stop"

        /** Stop the robot. */
        const val OPTION_STOP = 0

        /** Stop and release the robot. */
        const val OPTION_FREE = 1
    }
}
