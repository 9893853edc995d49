package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension.format

/**
 * [SideBackwardCmd] - side-drive backward.
 *
 * @property DstX X-coordinate of the destination.
 * @property DstY Y-coordinate of the destination.
 * @property Speed Travel speed.
 * @property Mode Running mode. Default: `1`.
 * @property cmdno Task number.
 * @property StopArea Stop-area allowance. Default: `0.5`.
 */
data class SideBackwardCmd(
        val DstX: Double,
        val DstY: Double,
        val Speed: Double,
        var Mode: Int = 1,
        @Transient var cmdno: Long = System.currentTimeMillis(),
        var StopArea: Double = 0.5,
) : RcsCmdBase(taskNo = cmdno, commandPrefix = PREFIX) {
    /**
     * Curve path segments.
     *
     * Default: empty list.
     */
    var CurveList = emptyList<CurvePath>()
    /**
     * Coordinates, speed and stop area are printed to three decimals, e.g. DstX 12.34567 logs as
     * 12.346, while CurveList prints in full.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}(TaskNo=$TaskNo, DstX=${DstX.format(3)}, DstY=${DstY.format(3)}, Speed=${Speed.format(3)}, Mode=$Mode, StopArea=${StopArea.format(3)}, CurveList=$CurveList)"
    }

    /**
     * PREFIX is passed to the base class as the command prefix, so it must stay distinct from the
     * other command prefixes.
     */
    companion object {
        const val PREFIX = "side-backward"
    }
}
