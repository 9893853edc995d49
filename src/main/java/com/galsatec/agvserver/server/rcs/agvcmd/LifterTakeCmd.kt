package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

@Suppress("unused", "EqualsOrHashCode")
data class LifterTakeCmd(
    val LifterID: Long,
    val LifterX: Double,
    val LifterY: Double,
    val LifterOrientation: Int,
    val BoxList: List<String>,
    @Transient var cmdno: Long = System.currentTimeMillis(),
) : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "lifter-take"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LifterTakeCmd) {
            return false
        }
        val target = other as LifterTakeCmd
        when {
            LifterID != target.LifterID -> {
                return false
            }
            // compareTo rather than != on Double: NaN counts as equal to NaN, but 0.0 and -0.0
            // count as different.
            LifterX.compareTo(target.LifterX) != 0 -> {
                return false
            }
            LifterY.compareTo(target.LifterY) != 0 -> {
                return false
            }
            LifterOrientation != target.LifterOrientation -> {
                return false
            }
            BoxList != target.BoxList -> {
                return false
            }
            // cmdno takes part, so two otherwise identical commands built in different
            // milliseconds are unequal.
            cmdno != target.cmdno -> {
                return false
            }
        }
        return true
    }

    /**
     * cmdno is left out here, unlike LocalizationModeCmd, which prints it.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}(TaskNo=${taskNo}, LifterID=${LifterID}, LifterX=${LifterX}, LifterY=${LifterY}, LifterOrientation=${LifterOrientation}, BoxList=${BoxList})"
    }
}
