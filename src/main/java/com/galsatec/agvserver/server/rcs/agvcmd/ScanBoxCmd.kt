/*
 * Asks for a scan of the box at a shelf position and orientation. Unlike the other commands it is
 * a plain class, and cmdno must be supplied. cmdno is not marked transient, so Gson also writes it
 * as a cmdno key.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

/**
 * 货架料箱扫码
 */
class ScanBoxCmd(val cmdno: Long, @SerializedName("ShelvePositionX") val shelvePositionX: Double,
                 @SerializedName("ShelvePositionY") val shelvePositionY: Double,
                 @SerializedName("ShelvePositionZ") val shelvePositionZ: Double,
                 @SerializedName("ShelveOrientation") val shelveOrientation: Int) : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "scan-box"
    }

    override fun toString(): String {
        return "ScanBoxCmd(cmdno=$cmdno, ShelvePositionX=$shelvePositionX, ShelvePositionY=$shelvePositionY, ShelvePositionZ=$shelvePositionZ, ShelveOrientation=$shelveOrientation)"
    }
}
