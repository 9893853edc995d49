/*
 * Describes a lifter-release command with lifter X and Y, an integer orientation and a list of box
 * strings, which Gson writes under LifterX, LifterY, LifterOrientation and BoxList. The transient
 * cmdno defaults to the current epoch milliseconds and goes with PREFIX to RcsCmdBase.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

/*
Cwh_Command:
{"LifterX":0, "LifterY":0, "LifterOrientation":0, "BoxList":[], "TaskNo":}
*/

data class LifterReleaseCmd(@SerializedName("LifterX") val lifterX: Double,
                            @SerializedName("LifterY") val lifterY: Double,
                            @SerializedName("LifterOrientation") val lifterOrientation: Int,
                            @SerializedName("BoxList") val boxList: List<String>,
                            @Transient var cmdno: Long = System.currentTimeMillis()
) : RcsCmdBase(cmdno, PREFIX) {
    override fun toString(): String {
        // BoxList is printed through List.toString, so an empty list shows as [] and its entries
        // appear in their stored order.
        return "LifterReleaseCmd(TaskNo=$taskNo, LifterX=$lifterX, LifterY=$lifterY," +
                " LifterOrientation=$lifterOrientation, BoxList=$boxList)"
    }

    companion object {
        val PREFIX = "lifter-release"
    }
}
