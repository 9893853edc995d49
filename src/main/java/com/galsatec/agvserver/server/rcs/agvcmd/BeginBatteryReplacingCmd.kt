package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

/**
 * 换电
 */
data class BeginBatteryReplacingCmd(
    val Option: Int = 1,
    @Transient
    override var cmdno: Long =System.currentTimeMillis()
) : RcsCmdBase(cmdno, PREFIX) {
    /**
     * PREFIX is handed to RcsCmdBase together with cmdno for every command built.
     */
    companion object {
        val PREFIX = "begin-battery-replacing"
    }
    /**
     * The text printed here shows only TaskNo and Option, so cmdno is absent from log output.
     */
    override fun toString(): String {
        return "BeginBatteryReplacingCmd(TaskNo=$taskNo, Option=$Option)"
    }
}
