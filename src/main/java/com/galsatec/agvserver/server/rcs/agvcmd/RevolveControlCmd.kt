/*
 * Commands a rotation with a direction and speed. The properties have no SerializedName, so Gson
 * writes them under their own already-capitalised names.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

/**
 * 控制AGV旋转运动
 * @param Direction 旋转方向
 * @param Speed AGV旋转速度
 */
data class RevolveControlCmd(
    val Direction: Double,
    val Speed: Double,
    @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    companion object {
        val PREFIX = "revolve-control"
    }

    override fun toString(): String {
        return "RevolveControlCmd(TaskNo=${taskNo}, Direction=$Direction, Speed=$Speed)"
    }
}
