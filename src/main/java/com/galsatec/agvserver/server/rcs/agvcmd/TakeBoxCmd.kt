package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.constant.AgvReturnMode
import com.galsatec.agvserver.server.rcs.RcsCmdBase

data class TakeBoxCmd(
    var ShelvePositionX: Double,
    var ShelvePositionY: Double,
    var ShelvePositionZ: Double,
    val ShelveOrientation: Int,
    val BoxId: String,
    val BoxCheck: Int = 0,
    val ScanMode: Int = 1,
    var ReturnMode: Int = AgvReturnMode.DEFAULT.code,
    var ProfileNo: Int = 0,
    @Transient
    var cmdno: Long = System.currentTimeMillis() ) : RcsCmdBase(cmdno, PREFIX)
{
    override fun toString(): String {
        // TaskNo comes from RcsCmdBase, and cmdno is left out of this text.
        return "TakeBoxCmd(TaskNo=$TaskNo,ShelvePositionX=$ShelvePositionX, ShelvePositionY=$ShelvePositionY, ShelvePositionZ=$ShelvePositionZ, ShelveOrientation=$ShelveOrientation, BoxId='$BoxId', BoxCheck=$BoxCheck, ScanMode=$ScanMode, ReturnMode=$ReturnMode, ProfileNo=$ProfileNo)"
    }

    companion object {
        val PREFIX = "take-box"
    }
}
