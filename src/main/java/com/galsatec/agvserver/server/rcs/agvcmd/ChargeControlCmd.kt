/*
 * Builds a charge command for RcsCmdBase whose Option field has no default and takes one of the
 * constants below.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

/**
 * 要求RCS进行充电。
 */
data class ChargeControlCmd(
    @SerializedName("Option") val option: Int,
    @Transient
    var cmdno: Long =System.currentTimeMillis()
) : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "charge-control"
        /**
         * Pass these as option: for example, ChargeControlCmd(ChargeControlCmd.STOP) sends Option
         * 0.
         */
        const val START = 0x01
        const val STOP = 0x00
    }

    override fun toString(): String {
        return "ChargeControlCmd(TaskNo=$taskNo, Option=$option)"
    }
}
