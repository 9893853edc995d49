/*
 * Describes a localization-mode command whose defaults select mode "QR" at position 0,0 with yaw
 * 0. Gson writes the mode, position and yaw under their capitalized names and skips the transient
 * cmdno, which instead goes to RcsCmdBase along with PREFIX.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

@Suppress("unused", "EqualsOrHashCode")
data class LocalizationModeCmd(
    @SerializedName("Mode") val mode: String = "QR",
    @SerializedName("PositionX") val positionX: Double = 0.0,
    @SerializedName("PositionY") val positionY: Double = 0.0,
    @SerializedName("Yaw") val yaw: Double = 0.0,
    @Transient var cmdno: Long = System.currentTimeMillis(),
) : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "localization-mode"
    }

    /**
     * Two commands match only when mode, both coordinates, yaw and cmdno all agree. Default-built
     * commands still differ when they were created in different milliseconds.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LocalizationModeCmd) {
            return false
        }
        val target = other as LocalizationModeCmd
        when {
            mode != target.mode -> {
                return false
            }
            positionX.compareTo(target.positionX) != 0 -> {
                return false
            }
            positionY.compareTo(target.positionY) != 0 -> {
                return false
            }
            yaw.compareTo(target.yaw) != 0 -> {
                return false
            }
            cmdno != target.cmdno -> {
                return false
            }
        }
        return true
    }

    override fun toString(): String {
        return "${this::class.java.simpleName}(Mode=${mode}, PositionX=${positionX}, PositionY=${positionY}, Yaw=${yaw}, cmdno=${cmdno})"
    }
}
