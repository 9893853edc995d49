/*
 * Builds a forward move command for RcsCmdBase with the same fields and defaults as the backward
 * one: target point, speed, Mode, StopArea and a body-declared curve list. cmdno is kept out of
 * Gson output.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.model.CurvePath
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension
import com.google.gson.annotations.SerializedName

/**
 * 支线前进
 *
 * Mode 行走模式：1绝对移动 2相对移动
 * StopArea 停靠误差
 */
data class ChasForwardCmd(
    @SerializedName("DstX") val dstX:Double,
    @SerializedName("DstY") val dstY : Double,
    @SerializedName("Speed") val speed : Double,
    @SerializedName("Mode") var mode:Int=1,
    @Transient
    var cmdno: Long =System.currentTimeMillis(),
    @SerializedName("StopArea") var stopArea :Double = 0.5
):RcsCmdBase(cmdno,PREFIX){
    /**
     * Set after construction. Because it sits outside the primary constructor, two commands that
     * differ only in curves compare equal.
     */
    @SerializedName("CurveList") var curveList: List<CurvePath> = listOf()
    companion object {
        const val PREFIX = "chas-forward"
        // Regex source for four points written as P0, C0, C1 and P1 in that order, such as
        // "P0(1.5, 2), C0(3,4), C1(5,6), P1(7,8)". A minus sign or a trailing dot stops the match.
        const val CURVE = "P0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C0\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*C1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\),\\s*P1\\(\\d+(\\.\\d+)?,\\s*\\d+(\\.\\d+)?\\)"
    }
    override fun toString(): String {
        return "${javaClass.simpleName}(TaskNo=$taskNo, DstX=${DoubleExtension.format(dstX,3)}, DstY=${DoubleExtension.format(dstY,3)}, Speed=${DoubleExtension.format(speed,3)}, Mode=$mode, StopArea=${DoubleExtension.format(stopArea,3)}, CurveList=$curveList)"
    }
}
