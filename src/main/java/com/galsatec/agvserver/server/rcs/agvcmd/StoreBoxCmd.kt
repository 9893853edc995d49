package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

/**
 * [StoreBoxCmd] — store a box onto a shelf layer.
 *
 * @property BoxId Box identifier.
 * @property BoxCheck Box check flag. Default: 0.
 * @property LayerNo Target shelf layer. Default: 1.
 * @property cmdno Task number.
 */
data class StoreBoxCmd(
    val BoxId: String,
    val BoxCheck: Int = 0,
    val LayerNo: Int = 1,
    @Transient var cmdno: Long = System.currentTimeMillis()
) : RcsCmdBase(cmdno, PREFIX) {

    /**
     * BoxId is quoted so an empty or space-padded id stays visible in logs.
     */
    override fun toString(): String {
        return "StoreBoxCmd(TaskNo=$TaskNo, BoxId='$BoxId', BoxCheck=$BoxCheck, LayerNo=$LayerNo)"
    }

    /**
     * PREFIX is passed to the base class as the command prefix.
     */
    companion object {
        val PREFIX = "store-box"
    }
}
