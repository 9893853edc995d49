package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension.format

/**
 * 重置AGV位置
 * @param PositionX 实际位置X
 * @param PositionY 实际位置Y
 * @param Yaw 朝向角
 * @param MapID 地图编号
 */
data class ResetPositionCmd(
    val PositionX: Double,
    val PositionY: Double,
    val Yaw: Double,
    val MapID: String? = null,
    @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        /**
         * Unlike the other command prefixes, this one is a compile-time constant.
         */
        const val PREFIX = "reset-position"
    }

    override fun toString(): String {
        // The class name is read at runtime, and a null MapID prints as null.
        return "${this::class.java.simpleName}(TaskNo=${getTaskNo()}," +
                " PositionX=${PositionX.format(3)}," +
                " PositionY=${PositionY.format(3)}," +
                " Yaw=${Yaw.format(3)}," +
                " MapID=${MapID ?: "null"})"
    }
}
