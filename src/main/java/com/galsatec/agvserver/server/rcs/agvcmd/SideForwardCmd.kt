package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension.format

/**
 * [SideForwardCmd] — side-drive forward.
 *
 * @property DstX X-coordinate of destination.
 * @property DstY Y-coordinate of destination.
 * @property Speed Travel speed.
 * @property Mode Running mode. Default: `1`.
 * @property cmdno Task number; also serves as the instance-level task number.
 * @property StopArea Stop-area allowance. Default: `0.5`.
 */
data class SideForwardCmd(
        val DstX: Double,
        val DstY: Double,
        val Speed: Double,
        var Mode: Int = 1,
        @Transient var cmdno: Long = System.currentTimeMillis(),
        var StopArea: Double = 0.5,
) : RcsCmdBase(taskNo = cmdno, commandPrefix = PREFIX) {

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
    var CurveList = emptyList<CurvePath>()

    /**
     * Same three-decimal formatting as the backward command, so both directions log alike.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}(TaskNo=$TaskNo, DstX=${DstX.format(3)}, DstY=${DstY.format(3)}, Speed=${Speed.format(3)}, Mode=$Mode, StopArea=${StopArea.format(3)}, CurveList=$CurveList)"
    }

}
