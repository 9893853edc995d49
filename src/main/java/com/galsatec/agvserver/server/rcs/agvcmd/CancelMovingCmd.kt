/*
 * Builds a command with no payload fields, handing RcsCmdBase the cancel-moving prefix and a cmdno
 * that defaults to the construction time in milliseconds.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

/**
 * 取消支线行走
 */
data class CancelMovingCmd(
    @Transient
    var cmdno: Long =System.currentTimeMillis()
) : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "cancel-moving"
    }

    override fun toString(): String {
        return "CancelMovingCmd(TaskNo=$taskNo)"
    }
}
