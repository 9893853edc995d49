package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension

/**
 * 支线前进
 *
 * Mode 行走模式：1绝对移动 2相对移动
 * StopArea 停靠误差
 */
data class ChasForwardCmd(
    val DstX:Double,
    val DstY : Double,
    val Speed : Double,
    var Mode:Int=1,
    @Transient
    override var cmdno: Long =System.currentTimeMillis(),
    var StopArea :Double = 0.5
):RcsCmdBase(cmdno,PREFIX){
    /**
     * CurveList is declared in the class body, so equals, hashCode and copy ignore it.
     */
    var CurveList: List<CurvePath> = listOf()
    companion object {
        const val PREFIX = "chas-forward"
        // CURVE matches only unsigned numbers, e.g. "P0(1.5, 2), C0(3,4), C1(5,6), P1(7.25,8)"; a
        // negative coordinate does not match.
        const val CURVE = "P0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*P1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\)"
    }
    /**
     * Doubles are formatted to 3 decimals, so a Speed of 0.5 is logged as 0.500.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}(TaskNo=$taskNo, DstX=${DoubleExtension.format(DstX,3)}, DstY=${DoubleExtension.format(DstY,3)}, Speed=${DoubleExtension.format(Speed,3)}, Mode=$Mode, StopArea=${DoubleExtension.format(StopArea,3)}, CurveList=$CurveList)"
    }
}
