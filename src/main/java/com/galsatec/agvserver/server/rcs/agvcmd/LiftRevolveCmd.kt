package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension.format

/*

system task:{
    "ScanMode": 0,
    "LiftHigh": 0,
    "RevolveYaw": 0
}
*/

data class LiftRevolveCmd(var LiftHigh: Double, val RevolveYaw: Double, val ScanMode: Int = 0,
                          @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    /**
     * Doubles are printed to three decimals, so log text may round values that are still sent
     * unrounded.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}(" +
                "TaskNo=$taskNo" +
                ", LiftHigh=${LiftHigh.format(3)}" +
                ", RevolveYaw=${RevolveYaw.format(3)}" +
                ", ScanMode=$ScanMode" +
                ")"
    }

    /**
     * Prefix passed to the base command, so each command type carries its own tag.
     */
    companion object {
        val PREFIX = "lift-revolve"
    }
}
