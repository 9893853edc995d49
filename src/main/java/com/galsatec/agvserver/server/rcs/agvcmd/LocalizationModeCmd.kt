package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

/**
 * Defaults give mode QR at the origin with zero yaw; cmdno defaults to the creation time in
 * milliseconds.
 */
@Suppress("unused", "EqualsOrHashCode")
data class LocalizationModeCmd(
    val Mode: String = "QR",
    val PositionX: Double = 0.0,
    val PositionY: Double = 0.0,
    val Yaw: Double = 0.0,
    @Transient var cmdno: Long = System.currentTimeMillis(),
) : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "localization-mode"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LocalizationModeCmd) {
            return false
        }
        val target = other as LocalizationModeCmd
        when {
            Mode != target.Mode -> {
                return false
            }
            // compareTo keeps NaN equal to NaN and tells -0.0 apart from 0.0.
            PositionX.compareTo(target.PositionX) != 0 -> {
                return false
            }
            PositionY.compareTo(target.PositionY) != 0 -> {
                return false
            }
            Yaw.compareTo(target.Yaw) != 0 -> {
                return false
            }
            // Equal fields alone are not enough; cmdno must match too.
            cmdno != target.cmdno -> {
                return false
            }
        }
        return true
    }

    override fun toString(): String {
        return "${this::class.java.simpleName}(Mode=${Mode}, PositionX=${PositionX}, PositionY=${PositionY}, Yaw=${Yaw}, cmdno=${cmdno})"
    }
}
