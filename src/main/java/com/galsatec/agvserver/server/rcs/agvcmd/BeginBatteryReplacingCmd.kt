/*
 * Builds a battery replacement command for RcsCmdBase under the begin-battery-replacing prefix,
 * with Option defaulting to 1.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

/**
 * 换电
 */
data class BeginBatteryReplacingCmd(
    @SerializedName("Option") val option: Int = 1,
    @Transient
    var cmdno: Long =System.currentTimeMillis()
) : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "begin-battery-replacing"
    }
    override fun toString(): String {
        return "BeginBatteryReplacingCmd(TaskNo=$taskNo, Option=$option)"
    }
}
