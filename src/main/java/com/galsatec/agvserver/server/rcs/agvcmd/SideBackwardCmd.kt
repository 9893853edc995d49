package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension.format
import com.google.gson.annotations.SerializedName

/**
 * [SideBackwardCmd] - side-drive backward.
 *
 * @property dstX X-coordinate of the destination.
 * @property dstY Y-coordinate of the destination.
 * @property speed Travel speed.
 * @property mode Running mode. Default: `1`.
 * @property cmdno Task number.
 * @property stopArea Stop-area allowance. Default: `0.5`.
 */
data class SideBackwardCmd(
        @SerializedName("DstX") val dstX: Double,
        @SerializedName("DstY") val dstY: Double,
        @SerializedName("Speed") val speed: Double,
        @SerializedName("Mode") var mode: Int = 1,
        @Transient var cmdno: Long = System.currentTimeMillis(),
        @SerializedName("StopArea") var stopArea: Double = 0.5,
) : RcsCmdBase(taskNo = cmdno, prefix = PREFIX) {
    /**
     * Curve path segments.
     *
     * Default: empty list.
     */
    @SerializedName("CurveList") var curveList = emptyList<CurvePath>()
    /**
     * Coordinates, speed and stop area are printed to three decimals, e.g. DstX 12.34567 logs as
     * 12.346, while CurveList prints in full.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}(TaskNo=$taskNo, DstX=${dstX.format(3)}, DstY=${dstY.format(3)}, Speed=${speed.format(3)}, Mode=$mode, StopArea=${stopArea.format(3)}, CurveList=$curveList)"
    }

    /**
     * PREFIX is passed to the base class as the command prefix, so it must stay distinct from the
     * other command prefixes.
     */
    companion object {
        const val PREFIX = "side-backward"
    }
}
