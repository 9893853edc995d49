/*
 * Builds an in-place rotation command for RcsCmdBase carrying WithTray, a relative Angle and Mode
 * (default 1). The Gson keys are capitalized, and cmdno is excluded.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension
import com.google.gson.annotations.SerializedName

/**
 * 原地旋转
 *
 * WithTray 是否带托盘旋转
 * Angle 旋转角度（相对）：规定顺时针旋转为负角度，逆时针旋转为正角度。旋转角度[-180 180]，
 * Mode 行走模式： 1：绝对移动 2：相对移动
 */
data class ChasRotateCmd(
    @SerializedName("WithTray") val withTray : Boolean,
    @SerializedName("Angle") val angle : Double,
    @SerializedName("Mode") val mode : Int=1,
    @Transient
    var cmdno: Long =System.currentTimeMillis()
) : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "chas-rotate"
    }

    /**
     * Angle goes through DoubleExtension.format with 3. WithTray and Mode print as they are.
     */
    override fun toString(): String {
        return "ChasRotateCmd(TaskNo=$taskNo, WithTray=$withTray, Angle=${DoubleExtension.format(angle,3)}, Mode=$mode)"
    }
}
