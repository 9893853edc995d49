/*
 * Describes a lifter-take command for the RCS. Gson writes the lifter ID, position, orientation
 * and box list under their capitalized names. cmdno is transient, so it is left out of the JSON
 * and is only passed to RcsCmdBase together with PREFIX. The default cmdno is the creation time in
 * milliseconds, so two commands built in the same millisecond share it.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

@Suppress("unused", "EqualsOrHashCode")
data class LifterTakeCmd(
    @SerializedName("LifterID") val lifterID: Long,
    @SerializedName("LifterX") val lifterX: Double,
    @SerializedName("LifterY") val lifterY: Double,
    @SerializedName("LifterOrientation") val lifterOrientation: Int,
    @SerializedName("BoxList") val boxList: List<String>,
    @Transient var cmdno: Long = System.currentTimeMillis(),
) : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "lifter-take"
    }

    /**
     * Equality covers every constructor field, including cmdno. Identical payloads created in
     * different milliseconds are therefore not equal, and the coordinates are compared with
     * compareTo rather than ==.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LifterTakeCmd) {
            return false
        }
        val target = other as LifterTakeCmd
        when {
            lifterID != target.lifterID -> {
                return false
            }
            lifterX.compareTo(target.lifterX) != 0 -> {
                return false
            }
            lifterY.compareTo(target.lifterY) != 0 -> {
                return false
            }
            lifterOrientation != target.lifterOrientation -> {
                return false
            }
            boxList != target.boxList -> {
                return false
            }
            cmdno != target.cmdno -> {
                return false
            }
        }
        return true
    }

    override fun toString(): String {
        return "${this::class.java.simpleName}(TaskNo=${taskNo}, LifterID=${lifterID}, LifterX=${lifterX}, LifterY=${lifterY}, LifterOrientation=${lifterOrientation}, BoxList=${boxList})"
    }
}
