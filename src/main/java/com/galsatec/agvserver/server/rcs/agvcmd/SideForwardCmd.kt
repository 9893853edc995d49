package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension.format
import com.google.gson.annotations.SerializedName

/**
 * [SideForwardCmd] — side-drive forward.
 *
 * @property dstX X-coordinate of destination.
 * @property dstY Y-coordinate of destination.
 * @property speed Travel speed.
 * @property mode Running mode. Default: `1`.
 * @property cmdno Task number; also serves as the instance-level task number.
 * @property stopArea Stop-area allowance. Default: `0.5`.
 */
data class SideForwardCmd(
        @SerializedName("DstX") val dstX: Double,
        @SerializedName("DstY") val dstY: Double,
        @SerializedName("Speed") val speed: Double,
        @SerializedName("Mode") var mode: Int = 1,
        @Transient var cmdno: Long = System.currentTimeMillis(),
        @SerializedName("StopArea") var stopArea: Double = 0.5,
) : RcsCmdBase(taskNo = cmdno, prefix = PREFIX) {

    companion object {
        const val PREFIX = "side-forward"

        /** Pattern of a four-point curve: P0(x, y), C0(x, y), C1(x, y), P1(x, y). */
        const val CURVE =
        """P0\(\d+(\.\d+)?,\s*\d+(\.\d+)?\),\s*C0\(\d+(\.\d+)?,\s*\d+(\.\d+)?\),\s*C1\(\d+(\.\d+)?,\s*\d+(\.\d+)?\),\s*P1\(\d+(\.\d+)?,\s*\d+(\.\d+)?\)"""
    }

    /**
     * CurveList is declared in the body, not the constructor, so equals, hashCode and copy ignore
     * it; two commands with different curves compare equal.
     */
    @SerializedName("CurveList") var curveList = emptyList<CurvePath>()

    /**
     * Same three-decimal formatting as the backward command, so both directions log alike.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}(TaskNo=$taskNo, DstX=${dstX.format(3)}, DstY=${dstY.format(3)}, Speed=${speed.format(3)}, Mode=$mode, StopArea=${stopArea.format(3)}, CurveList=$curveList)"
    }

}
