/*
 * Asks for the AGV's pose to be set to the given X, Y and yaw, optionally on a named map. Gson
 * emits the capitalised keys and, with its default null handling, leaves MapID out when it is
 * null.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension.format
import com.google.gson.annotations.SerializedName

/**
 * 重置AGV位置
 * @param positionX 实际位置X
 * @param positionY 实际位置Y
 * @param yaw 朝向角
 * @param mapID 地图编号
 */
data class ResetPositionCmd(
    @SerializedName("PositionX") val positionX: Double,
    @SerializedName("PositionY") val positionY: Double,
    @SerializedName("Yaw") val yaw: Double,
    @SerializedName("MapID") val mapID: String? = null,
    @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        const val PREFIX = "reset-position"
    }

    /**
     * Shortens the numbers with format(3) and takes the name from the runtime class instead of a
     * literal.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}(TaskNo=${taskNo}," +
                " PositionX=${positionX.format(3)}," +
                " PositionY=${positionY.format(3)}," +
                " Yaw=${yaw.format(3)}," +
                " MapID=${mapID ?: "null"})"
    }
}
