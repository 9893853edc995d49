package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

/**
 * [StoreBoxCmd] — store a box onto a shelf layer.
 *
 * @property boxId Box identifier.
 * @property boxCheck Box check flag. Default: 0.
 * @property layerNo Target shelf layer. Default: 1.
 * @property cmdno Task number.
 */
data class StoreBoxCmd(
    @SerializedName("BoxId") val boxId: String,
    @SerializedName("BoxCheck") val boxCheck: Int = 0,
    @SerializedName("LayerNo") val layerNo: Int = 1,
    @Transient var cmdno: Long = System.currentTimeMillis()
) : RcsCmdBase(cmdno, PREFIX) {

    /**
     * BoxId is quoted so an empty or space-padded id stays visible in logs.
     */
    override fun toString(): String {
        return "StoreBoxCmd(TaskNo=$taskNo, BoxId='$boxId', BoxCheck=$boxCheck, LayerNo=$layerNo)"
    }

    /**
     * PREFIX is passed to the base class as the command prefix.
     */
    companion object {
        val PREFIX = "store-box"
    }
}
