/*
 * A Gson-serialized command that tells the vehicle to take a box from a shelf position and
 * orientation. Its JSON keys come from the @SerializedName annotations, and the command number
 * plus the PREFIX constant are handed to RcsCmdBase.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.constant.AgvReturnMode
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

data class TakeBoxCmd(
    @SerializedName("ShelvePositionX") var shelvePositionX: Double,
    @SerializedName("ShelvePositionY") var shelvePositionY: Double,
    @SerializedName("ShelvePositionZ") var shelvePositionZ: Double,
    @SerializedName("ShelveOrientation") val shelveOrientation: Int,
    @SerializedName("BoxId") val boxId: String,
    @SerializedName("BoxCheck") val boxCheck: Int = 0,
    @SerializedName("ScanMode") val scanMode: Int = 1,
    @SerializedName("ReturnMode") var returnMode: Int = AgvReturnMode.DEFAULT.code,
    @SerializedName("ProfileNo") var profileNo: Int = 0,
    @Transient
    var cmdno: Long = System.currentTimeMillis() ) : RcsCmdBase(cmdno, PREFIX)
{
    /**
     * Lists taskNo, which is not declared in this class, along with the serialized fields, but
     * leaves out cmdno.
     */
    override fun toString(): String {
        return "TakeBoxCmd(TaskNo=$taskNo,ShelvePositionX=$shelvePositionX, ShelvePositionY=$shelvePositionY, ShelvePositionZ=$shelvePositionZ, ShelveOrientation=$shelveOrientation, BoxId='$boxId', BoxCheck=$boxCheck, ScanMode=$scanMode, ReturnMode=$returnMode, ProfileNo=$profileNo)"
    }

    companion object {
        val PREFIX = "take-box"
    }
}
